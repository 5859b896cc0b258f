/*
 * Lists the link states that can be reported, each serialized by kotlinx.serialization under the
 * same string it also exposes as value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkAvailability(val value: String) {
    @SerialName("available") Available("available"),
    @SerialName("needsUsb") NeedsUsb("needsUsb"),
    @SerialName("notImplemented") NotImplemented("notImplemented"),
    @SerialName("notWhileStreaming") NotWhileStreaming("notWhileStreaming"),
}
