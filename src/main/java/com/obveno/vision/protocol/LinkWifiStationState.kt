/*
 * Enumerates Wi-Fi station connection states, each serialized by kotlinx.serialization as its
 * lowercase @SerialName string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Connection state of the Wi-Fi station.
 */
@Serializable
enum class LinkWifiStationState {
    @SerialName("connected") Connected,
    @SerialName("connecting") Connecting,
    @SerialName("disconnected") Disconnected,
    @SerialName("failed") Failed,
    @SerialName("unknown") Unknown,
    ;

    val value: String
        get() = when (this) {
            Connected -> "connected"
            Connecting -> "connecting"
            Disconnected -> "disconnected"
            Failed -> "failed"
            Unknown -> "unknown"
        }
}
