/*
 * Holds a board's id and name as one kotlinx-serializable value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class BoardIdentity(
    val id: String,
    val name: String
)
