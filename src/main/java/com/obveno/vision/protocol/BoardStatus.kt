/*
 * Lists the statuses a board can report, each serialized under a fixed lowercase or camel-case
 * name.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BoardStatus(val value: String) {
    @SerialName("calibrating") Calibrating("calibrating"),
    @SerialName("error") Error("error"),
    @SerialName("paused") Paused("paused"),
    @SerialName("starting") Starting("starting"),
    @SerialName("stopped") Stopped("stopped"),
    @SerialName("stopping") Stopping("stopping"),
    @SerialName("takeout") Takeout("takeout"),
    @SerialName("takeoutInProgress") TakeoutInProgress("takeoutInProgress"),
    @SerialName("throw") Throw("throw")
}
