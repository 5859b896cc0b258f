/*
 * Enumerates camera control kinds; each constant serializes under its SerialName, and value holds
 * that same string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CameraControlType(val value: String) {
    @SerialName("boolean") CameraControlTypeBoolean("boolean"),
    @SerialName("integer") Integer("integer"),
    @SerialName("menu") Menu("menu"),
}
