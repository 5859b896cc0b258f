/*
 * Serializable boardCam, enabled and slot values; none has a default, so decoding needs all three.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigBoardStreamer(
    val boardCam: Boolean,
    val enabled: Boolean,
    val slot: Int,
)
