/*
 * Tracks the cloud connection state; each constant serializes under its SerialName, and value
 * mirrors it.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CloudState(val value: String) {
    @SerialName("connected") Connected("connected"),
    @SerialName("connecting") Connecting("connecting"),
    @SerialName("off") Off("off"),
    /**
     * The trailing semicolon only ends the constant list.
     */
    @SerialName("refused") Refused("refused");
}
