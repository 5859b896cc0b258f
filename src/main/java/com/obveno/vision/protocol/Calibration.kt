/*
 * Serializable bundle of per-camera calibrations, a camera count and an undistorted flag.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Calibration(
    val cams: List<CamCalibration>,
    val numCams: Int,
    val useUndistorted: Boolean
)
