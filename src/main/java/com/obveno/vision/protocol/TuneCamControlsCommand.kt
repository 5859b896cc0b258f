package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to tune the controls of the camera in the given [slot].
 */
@Serializable
data class TuneCamControlsCommand(
    val slot: Int,
)
