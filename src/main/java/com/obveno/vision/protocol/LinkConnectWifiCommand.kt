/*
 * Bundles a network's ssid and psk strings into one kotlinx-serializable command.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkConnectWifiCommand(
    val psk: String,
    val ssid: String,
)
