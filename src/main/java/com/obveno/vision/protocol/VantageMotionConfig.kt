/*
 * Carries numeric settings through kotlinx serialization: kernel and threshold must be present,
 * while every other field defaults to null when absent.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks kernel or threshold fails, because neither has a default value.
 */
@Serializable
data class VantageMotionConfig(
    val kernel: Int,
    val minChange: Int? = null,
    val minContourArea: Double? = null,
    val minDartFrames: Int? = null,
    val minDartPixels: Int? = null,
    val minHandBackgroundPixels: Int? = null,
    val minHandForegroundPixels: Int? = null,
    val stableNumFrames: Int? = null,
    val threshold: Int,
)
