/*
 * Serializable lens stability settings: a minimum frame count and a pixel distance threshold.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensStabilityConfig(
    val minFrames: Int,
    val thresholdPx: Double,
)
