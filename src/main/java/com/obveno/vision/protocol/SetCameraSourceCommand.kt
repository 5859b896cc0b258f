package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Switches the camera source to the given device. */
@Serializable
data class SetCameraSourceCommand(val deviceId: String)
