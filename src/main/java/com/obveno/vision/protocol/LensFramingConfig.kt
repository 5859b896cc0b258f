/*
 * Serializable angle and ratio bounds, each given as minimum and maximum doubles.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensFramingConfig(
    val maxAngle: Double,
    val maxRatio: Double,
    val minAngle: Double,
    val minRatio: Double
)
