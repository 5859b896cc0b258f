/*
 * Carries an ellipse's angle, height, width, x and y as serializable doubles.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Ellipse(
    val angle: Double,
    val height: Double,
    val width: Double,
    val x: Double,
    val y: Double,
)
