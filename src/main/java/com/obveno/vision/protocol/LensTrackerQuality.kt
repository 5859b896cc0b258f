package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * LensTracker quality: coverage plus the total and tracked counts.
 */
@Serializable
data class LensTrackerQuality(
    val coverage: Double,
    val total: Int,
    val tracked: Int,
)
