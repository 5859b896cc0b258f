/*
 * Serializable partial configuration in which each of the eight sections defaults to null.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * With defaults on every property, kotlinx.serialization accepts input missing any key, leaving
 * that section null.
 */
@Serializable
data class ConfigPatch(
    val auth: ConfigAuthPatch? = null,
    val boardStreamer: ConfigBoardStreamerPatch? = null,
    val cam: ConfigCamPatch? = null,
    val detection: ConfigDetectionPatch? = null,
    val hostPort: String? = null,
    val linkServer: ConfigLinkServerPatch? = null,
    val motion: ConfigMotionPatch? = null,
    val playerStreamer: ConfigPlayerStreamerPatch? = null,
)
