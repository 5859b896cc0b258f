/*
 * Detection lifecycle, calibration, takeout and throw events, serialized as camelCase strings.
 * Each constant's SerialName equals its value field, so the encoded name and value agree. Renaming
 * a Kotlin constant leaves its wire name unchanged. Editing one of the two strings without the
 * other makes them disagree.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DetectionEvent(val value: String) {
    @SerialName("calibrationFailed")
    CalibrationFailed("calibrationFailed"),

    @SerialName("calibrationFinished")
    CalibrationFinished("calibrationFinished"),

    @SerialName("calibrationStarted")
    CalibrationStarted("calibrationStarted"),

    @SerialName("manualReset")
    ManualReset("manualReset"),

    /**
     * None is an ordinary encoded value, "none", not a missing field.
     */
    @SerialName("none")
    None("none"),

    @SerialName("paused")
    Paused("paused"),

    @SerialName("resumed")
    Resumed("resumed"),

    @SerialName("started")
    Started("started"),

    @SerialName("starting")
    Starting("starting"),

    @SerialName("stopped")
    Stopped("stopped"),

    @SerialName("stopping")
    Stopping("stopping"),

    @SerialName("takeoutFinished")
    TakeoutFinished("takeoutFinished"),

    @SerialName("takeoutStarted")
    TakeoutStarted("takeoutStarted"),

    @SerialName("throwDetected")
    ThrowDetected("throwDetected"),
}
