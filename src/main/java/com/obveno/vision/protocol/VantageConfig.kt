/*
 * Groups camera dimensions, frame rate, camera count and board rectangles with nested detection,
 * motion, takeout and wait settings into one serializable record.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer here, so every property type, including
 * Rectangle, must itself be serializable.
 */
@Serializable
data class VantageConfig(
    val boardRois: List<Rectangle>,
    val camHeight: Int,
    val camWidth: Int,
    val detection: VantageDetectionConfig,
    val fps: Int,
    val motion: VantageMotionConfig,
    val numCams: Int,
    val takeout: VantageTakeoutConfig,
    val waits: VantageWaitConfig,
)
