/*
 * Serializable record of account board lists, a create flag with its hint text, and an owned
 * total.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class BoardChoices(
  val all: List<AccountBoard>,
  val canCreate: Boolean,
  val claimable: List<AccountBoard>,
  val createHint: String,
  val ownedTotal: Int,
)
