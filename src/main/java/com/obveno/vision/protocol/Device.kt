/*
 * Serializable description of one camera device: identifiers, bus, card, kind and its supported
 * formats.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Device(
    val bus: String,
    val card: String,
    val formats: List<DeviceFormat>,
    val id: String,
    val kind: CameraKind,
    val productId: Int,
    val vendorId: Int
)
