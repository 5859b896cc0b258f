/*
 * Lists the states a LinkCameraUpdate can report.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName sets the wire text, and value repeats that same text for code that needs the
 * plain string.
 */
@Serializable
enum class LinkCameraUpdateState(val value: String) {

    @SerialName("done") Done("done"),

    @SerialName("failed") Failed("failed"),

    @SerialName("idle") Idle("idle"),

    @SerialName("none") None("none"),

    @SerialName("pending") Pending("pending"),

    @SerialName("scanning") Scanning("scanning"),

    @SerialName("unknown") Unknown("unknown"),

    @SerialName("updating") Updating("updating")
}
