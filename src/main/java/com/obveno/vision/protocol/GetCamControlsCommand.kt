/*
 * Serializable command message whose only payload is an integer slot value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class GetCamControlsCommand(
    val slot: Int,
)
