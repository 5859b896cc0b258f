/*
 * Pairs a text label with an integer value; CameraControlInfo.menu holds these.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding requires both fields.
 */
@Serializable
data class CameraControlItem (
    val label : String,
    val value : Int
)
