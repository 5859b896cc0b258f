/*
 * Serializable record of one board's identity, firmware, hardware, boot and camera-update state,
 * and network interfaces.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding requires every field.
 */
@Serializable
data class LinkBoardInfo(
    val boardId: String,
    val boot: LinkBootState,
    val cameraUpdate: LinkCameraUpdate,
    val firmwareVersion: String,
    val hardwareRev: String,
    val interfaces: List<LinkNetworkInterface>,
    val product: String,
    val serial: String,
)
