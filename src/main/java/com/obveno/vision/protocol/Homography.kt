package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * A homography, given as the rows of its raw [matrix].
 */
@Serializable
data class Homography(
    val matrix: List<List<Double>>,
)
