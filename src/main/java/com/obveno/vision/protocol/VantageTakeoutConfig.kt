/*
 * Serializable holder of four optional takeout thresholds, each defaulting to null when not set or
 * decoded.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VantageTakeoutConfig(
    val minCompletedFrames: Int? = null,
    val minCoverage: Double? = null,
    val minHandFrames: Int? = null,
    val stableMultiplier: Int? = null
)
