/*
 * Holds one immutable snapshot of the vision pipeline's state, grouping its actions, board
 * tracking, detection, motion and timings with counters and flags so the whole state serializes as
 * a single value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Only queuedTrigger has a default, so it is the one property kotlinx.serialization lets decoded
 * input omit; every other field must be present.
 */
@Serializable
data class LensPipelineState(
    val actions: List<LensAction>,
    val board: LensBoardTrackerState,
    val cooldownFrames: Int,
    val detect: LensDetection,
    val handLatched: Boolean,
    val handPresent: Boolean,
    val inferenceRequested: Boolean,
    val motion: LensMotionState,
    val occupancy: Int,
    val queuedTrigger: LensRunTrigger? = null,
    val replayBuffering: Boolean,
    val replayFrames: Int,
    val runQueuedSeq: Int,
    val runStarted: Boolean,
    val runTrigger: LensRunTrigger,
    val seq: Int,
    val timings: LensTimings,
)
