/*
 * Pairs one CameraControl with an error message, serializable through kotlinx.serialization.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CameraControlError(val id: CameraControl, val message: String)
