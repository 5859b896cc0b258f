package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Settings for optical-flow (Lucas-Kanade) board tracking. */
@Serializable
data class LensBoardTrackerConfig(
    /** Pixel threshold used for the tracking consistency check. */
    val consistencyPx: Double,
    val enabled: Boolean,
    val lkEpsilon: Double,
    val lkMaxCount: Int,
    /** Pyramid levels for LK. */
    val lkMaxLevel: Int,
    val lkWinSize: Int,
    /** Minimum share of tracked points. */
    val minCoverage: Double,
)
