/*
 * Lists camera source kinds; serialization uses each SerialName, and value repeats that exact
 * string for direct use in code.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What kind of source a camera is. */
@Serializable
enum class CameraKind(val value: String) {
    @SerialName("builtIn") BuiltIn("builtIn"),
    @SerialName("link") Link("link"),
    @SerialName("network") Network("network"),
    @SerialName("usb") Usb("usb"),
    /**
     * Unknown is an ordinary constant, written as "unknown".
     */
    @SerialName("unknown") Unknown("unknown"),
    @SerialName("virtual") Virtual("virtual"),
}
