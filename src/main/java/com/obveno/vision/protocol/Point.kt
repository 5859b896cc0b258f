package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * A point in image or board coordinates.
 */
@Serializable
data class Point(
    val x: Double,
    val y: Double,
)
