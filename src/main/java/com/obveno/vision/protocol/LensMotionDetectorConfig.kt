/*
 * Serializable motion-detector settings holding one Double averaging weight and five Int limits.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensMotionDetectorConfig(
    val avgAlpha: Double,
    val boardSize: Int,
    val diffThreshold: Int,
    val handMinPixels: Int,
    val minStableFrames: Int,
    val stableDelta: Int,
)
