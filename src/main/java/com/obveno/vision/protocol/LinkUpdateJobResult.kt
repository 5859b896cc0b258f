/*
 * Lists the results an update job can report as serializable constants. Each constant's SerialName
 * and value carry the same camel-case string, so JSON and code see one spelling.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkUpdateJobResult(val value: String) {
    @SerialName("camerasFailed") CamerasFailed("camerasFailed"),
    @SerialName("failed") Failed("failed"),
    @SerialName("rolledBack") RolledBack("rolledBack"),
    @SerialName("running") Running("running"),
    @SerialName("unknown") Unknown("unknown"),
    @SerialName("updated") Updated("updated"),
}
