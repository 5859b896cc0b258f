/*
 * Names how a firmware update ended; each constant serializes under the same text it keeps in
 * value, so both match the wire form.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkFirmwareResult(val value: String) {
    @SerialName("camerasFailed") CamerasFailed("camerasFailed"),
    @SerialName("failed") Failed("failed"),
    @SerialName("none") None("none"),
    @SerialName("notBack") NotBack("notBack"),
    @SerialName("rolledBack") RolledBack("rolledBack"),
    @SerialName("updated") Updated("updated"),
}
