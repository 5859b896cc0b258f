package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * A region of a camera image in pixels: its top-left corner at ([x], [y]) and its size.
 */
@Serializable
data class Rectangle(
    val height: Int,
    val width: Int,
    val x: Int,
    val y: Int,
)
