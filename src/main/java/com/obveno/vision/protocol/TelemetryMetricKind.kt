/*
 * Enumerates metric kinds; each serializes to the same lowercase string that its value property
 * holds.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelemetryMetricKind(val value: String) {
    @SerialName("counter")
    Counter("counter"),

    @SerialName("gauge")
    Gauge("gauge"),

    @SerialName("histogram")
    Histogram("histogram"),
}
