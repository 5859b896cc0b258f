/*
 * Holds one camera's calibration as a serializable record: board regions, distortion, board
 * ellipse and homography in raw and undistorted forms, image size and tipDirImage.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CameraCalibration(
    val boardOuterRoi: Rectangle,
    val boardRoi: Rectangle,
    val distortion: DistortionParameters,
    val ellipse: BoardEllipse,
    val ellipseUndistorted: BoardEllipse,
    val height: Int,
    val homography: Homography,
    val homographyUndistorted: Homography,
    val tipDirImage: List<Double>,
    val width: Int,
)
