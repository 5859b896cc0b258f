/*
 * Serializable holder of three optional integer settings; any field missing from the input stays
 * null.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VantageWaitConfig(
    val detection: Int? = null,
    val startup: Int? = null,
    val takeout: Int? = null
)
