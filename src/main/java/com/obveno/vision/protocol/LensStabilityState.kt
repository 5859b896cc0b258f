/*
 * Serializable snapshot of lens stability: displacement, stable and settled flags, and a
 * stable-frame count.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensStabilityState(
    val displacement: Double,
    val isStable: Boolean,
    val settled: Boolean,
    val stableFrames: Int,
)
