/*
 * Serializable record of one throw, holding its coordinates, segment, multiplier, points, method,
 * bed, and bouncer and failed flags.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes every property under its own name, since none carries a
 * SerialName.
 */
@Serializable
data class Throw(
    val bed: Bed,
    val bouncer: Boolean,
    val coordsX: Double,
    val coordsY: Double,
    val failed: Boolean,
    val method: String,
    val multiplier: Int,
    val points: Int,
    val segmentName: String,
    val segmentNumber: Int,
)
