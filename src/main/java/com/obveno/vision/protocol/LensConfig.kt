/*
 * Groups nine per-subsystem settings sections into one root configuration, with each section held
 * as its own type.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * None of the nine properties has a default, so decoding fails if any section is missing, and each
 * section type must itself be serializable.
 */
@Serializable
data class LensConfig(
    val boardTracker: LensBoardTrackerConfig,
    val dartTracker: LensDartTrackerConfig,
    val framing: LensFramingConfig,
    val fusion: LensFusionConfig,
    val inference: LensInferenceConfig,
    val motionDetector: LensMotionDetectorConfig,
    val mount: LensMountConfig,
    val pipeline: LensPipelineConfig,
    val stability: LensStabilityConfig,
)
