/*
 * Serializable snapshot of lens motion: stability flags plus changed, delta and stable-frame
 * counts.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensMotionState(
    val isStable: Boolean,
    val nChanged: Int,
    val nDelta: Int,
    val settled: Boolean,
    val stableFrames: Int,
)
