/*
 * Serializable overlay data holding a dot position, a width and a height as doubles, plus a lines
 * string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamOverlay(
    val dotX: Double,
    val dotY: Double,
    val height: Double,
    val lines: String,
    val width: Double,
)
