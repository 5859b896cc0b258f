/*
 * Each entry serializes under the lowercase string also held in value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Severity levels for telemetry entries. */
@Serializable
enum class TelemetrySeverity(val value: String) {
    /**
     * Declaration order is alphabetical, so compareTo and ordinal put Error before Info and Warn.
     */
    @SerialName("debug")
    Debug("debug"),

    @SerialName("error")
    Error("error"),

    @SerialName("info")
    Info("info"),

    @SerialName("warn")
    Warn("warn"),
}
