package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Snapshot of the Wi-Fi link.
 */
@Serializable
data class LinkWifiState(
    val bandGhz: Int,
    val bars: Int,
    val failDetail: String,
    val failReason: LinkWifiFailReason,
    val freqMhz: Int,
    val ip: String,
    val linkMbps: Int,
    val rssi: Int,
    val signal: LinkWifiSignal,
    val ssid: String,
    val state: LinkWifiStationState,
    val widthMhz: Int,
)
