package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Camera-config slice: capture mode, frame rate, per-camera rotation, and the
 * orchestration toggles (tune-on-start, auto-calibrate-on-start). Every field is
 * optional; a null field is absent from the patch.
 */
@Serializable
data class ConfigCamPatch(
    val autoCalibrateOnStart: Boolean? = null,
    val autoDistortion: Boolean? = null,
    val cams: List<String?>? = null,
    val fps: Int? = null,
    val fpsMax: Int? = null,
    val height: Int? = null,
    val rotate180: List<Boolean>? = null,
    val syncControls: Boolean? = null,
    val tuneOnStart: Boolean? = null,
    val tuneWhiteBalance: Boolean? = null,
    val width: Int? = null,
)
