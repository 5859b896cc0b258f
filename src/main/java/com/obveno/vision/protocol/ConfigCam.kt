/*
 * Holds a set of camera settings as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails unless the input supplies every field.
 */
@Serializable
data class ConfigCam
constructor(
    val autoCalibrateOnStart: Boolean,
    val autoDistortion: Boolean,
    val cams: List<String>, // List of cams
    val fps: Int,
    val fpsMax: Int,
    val height: Int,
    val syncControls: Boolean,
    val tuneOnStart: Boolean, // Do tuning on start
    val tuneWhiteBalance: Boolean,
    val width: Int,
)
