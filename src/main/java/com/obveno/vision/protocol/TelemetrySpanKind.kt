/*
 * Serializable set of three span kinds, each encoded as a lowercase string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelemetrySpanKind(val value: String) {
    /**
     * Each constant's SerialName and value are the same string, so the encoded form matches value.
     */
    @SerialName("client")
    Client("client"),

    @SerialName("internal")
    Internal("internal"),

    @SerialName("server")
    Server("server"),
}
