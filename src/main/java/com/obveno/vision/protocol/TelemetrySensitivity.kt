/*
 * Each serial name repeats its constructor value, so the encoded string and value stay identical.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sensitivity class of a reported telemetry value. */
@Serializable
enum class TelemetrySensitivity(val value: String) {
    @SerialName("identifier")
    Identifier("identifier"),

    @SerialName("network")
    Network("network"),

    @SerialName("plain")
    Plain("plain"),
}
