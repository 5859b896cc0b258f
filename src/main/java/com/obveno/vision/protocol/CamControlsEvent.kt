/*
 * Serializable event that wraps a CamControls snapshot and tags it with an integer slot.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamControlsEvent(
    val controls: CamControls,
    val slot: Int,
)
