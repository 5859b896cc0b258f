/*
 * Serializable enum of three routes; each SerialName equals that constant's value string, so
 * serialized and stored names match.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkRoute(val value: String) {
    @SerialName("none")
    None("none"),

    @SerialName("usb")
    Usb("usb"),

    @SerialName("wifi")
    Wifi("wifi"),
}
