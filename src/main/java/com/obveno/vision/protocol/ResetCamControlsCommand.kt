package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to reset the controls of the camera in the given [slot] to their defaults.
 */
@Serializable
data class ResetCamControlsCommand(
    val slot: Int,
)
