/*
 * Serializable pair of lists holding camera control descriptions alongside the control errors
 * listed as refused.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamControls(
    val controls: List<CameraControlInfo>,
    val refused: List<CameraControlError>,
)
