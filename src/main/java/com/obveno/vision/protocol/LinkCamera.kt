/*
 * Serializable per-camera record pairing the integer fpsX10 with a LinkCameraState.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkCamera(
    val fpsX10: Int,
    val state: LinkCameraState,
)
