/*
 * Patch variant whose enabled field is optional, decoding to null when absent.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigPlayerStreamerPatch(
    val enabled: Boolean? = null
)
