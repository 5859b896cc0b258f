package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outcome of a camera controls tuning run, serialized by its [value].
 */
@Serializable
enum class TuneOutcome(val value: String) {
    @SerialName("atLimit")
    AtLimit("atLimit"),

    @SerialName("noControls")
    NoControls("noControls"),

    @SerialName("noFit")
    NoFit("noFit"),

    @SerialName("stopped")
    Stopped("stopped"),

    @SerialName("timedOut")
    TimedOut("timedOut"),

    @SerialName("tuned")
    Tuned("tuned"),
}
