/*
 * Lists the failure reasons the link protocol can report. Each constant's @SerialName is the text
 * kotlinx.serialization writes and reads, and the value property repeats that same text as a plain
 * string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkFailure(val value: String) {
    @SerialName("busy") Busy("busy"),
    @SerialName("camerasFailed") CamerasFailed("camerasFailed"),
    @SerialName("camerasUpdating") CamerasUpdating("camerasUpdating"),
    @SerialName("cancelled") Cancelled("cancelled"),
    @SerialName("downloadFailed") DownloadFailed("downloadFailed"),
    @SerialName("failed") Failed("failed"),
    @SerialName("flashFailed") FlashFailed("flashFailed"),
    @SerialName("imageRejected") ImageRejected("imageRejected"),
    @SerialName("invalid") Invalid("invalid"),
    @SerialName("needsWifi") NeedsWifi("needsWifi"),
    @SerialName("noUpdate") NoUpdate("noUpdate"),
    @SerialName("none") None("none"),
    @SerialName("notBack") NotBack("notBack"),
    @SerialName("refused") Refused("refused"),
    @SerialName("rolledBack") RolledBack("rolledBack"),
    @SerialName("streaming") Streaming("streaming"),
    @SerialName("usbOnly") UsbOnly("usbOnly"),
    @SerialName("unreachable") Unreachable("unreachable"),
    @SerialName("unsupported") Unsupported("unsupported"),
    @SerialName("wifiJoinFailed") WifiJoinFailed("wifiJoinFailed"),
}
