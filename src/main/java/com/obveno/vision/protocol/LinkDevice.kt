/*
 * Describes one device by id, label, product and integer cams count, kotlinx-serializable.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkDevice(
    val cams: Int,
    val id: String,
    val label: String,
    val product: String,
)
