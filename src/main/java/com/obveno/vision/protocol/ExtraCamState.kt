package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Extra-cam state, carried on the wire as its lower-case [value].
 */
@Serializable
enum class ExtraCamState(val value: String) {
    /**
     * Keep each SerialName equal to its value, so serialized names and value strings always match.
     */
    @SerialName("calibrating") Calibrating("calibrating"),
    @SerialName("live") Live("live"),
    @SerialName("off") Off("off"),
    @SerialName("searching") Searching("searching"),
    @SerialName("tracking") Tracking("tracking"),
}
