/*
 * Holds one immutable snapshot of tracker state as a data class, so equality and copy() cover
 * every field.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires each field's type to be serializable too, or this class fails to
 * compile.
 */
@Serializable
data class LensBoardTrackerState(
    val calibration: CameraCalibration,
    val framing: LensFramingState,
    val isTracking: Boolean,
    val mount: LensMountMode,
    val mountEma: Double,
    val needsBootstrap: Boolean,
    val pose: CameraPose,
    val quality: LensTrackerQuality,
    val stability: LensStabilityState
)
