/*
 * Holds one serializable snapshot of motion state, with per-camera entries, several frame counters
 * with matching boolean flags, a motion class and a dart count.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as encoded keys, so renaming one changes the
 * serialized format.
 */
@Serializable
data class VantageMotionState(
    val camStates: List<VantageMotionCam>,
    val dartFrames: Int,
    val dartFramesReached: Boolean,
    val handFrames: Int,
    val handFramesReached: Boolean,
    val isDart: Boolean,
    val isHand: Boolean,
    val isStable: Boolean,
    val isTakeoutFull: Boolean,
    val isTakeoutPartial: Boolean,
    val isWaiting: Boolean,
    val motionClass: VantageMotionClass,
    val numDarts: Int,
    val stableFrames: Int,
    val takeoutFrames: Int,
    val takeoutFramesReached: Boolean,
    val waitFrames: Int,
)
