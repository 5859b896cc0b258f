package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Sets camera control values for a camera slot. */
@Serializable
data class SetCamControlsCommand(val slot: Int, val values: Map<String, Long>)
