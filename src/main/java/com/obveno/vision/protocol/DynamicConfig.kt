/*
 * Groups the numeric thresholds and frame counts for detection, motion, startup and takeout into
 * one value that kotlinx.serialization can encode and decode.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails unless the input supplies all seventeen
 * fields.
 */
@Serializable
data class DynamicConfig(
    val detectionHoughThreshold: Int,
    val detectionMinContourArea: Double,
    val detectionMinNewDartPixelRatio: Double,
    val detectionMinNewPixels: Int,
    val detectionWaitFrames: Int,
    val motionMinChange: Int,
    val motionMinContourArea: Double,
    val motionMinDartFrames: Int,
    val motionMinDartPixels: Int,
    val motionMinHandBackgroundPixels: Int,
    val motionMinHandForegroundPixels: Int,
    val startupWaitFrames: Int,
    val takeoutCompletedStableMultiplier: Int,
    val takeoutMinCompletedFrames: Int,
    val takeoutMinCoverage: Double,
    val takeoutMinHandFrames: Int,
    val takeoutWaitFrames: Int,
)
