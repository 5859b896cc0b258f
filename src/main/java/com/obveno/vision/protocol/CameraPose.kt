/*
 * Carries a camera pose as angle, distance, three list-valued vectors and a validity flag.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CameraPose(
    val angle: Double,
    val distance: Double,
    val lookAt: List<Double>,
    val position: List<Double>,
    val tipDirImage: List<Double>,
    val valid: Boolean,
)
