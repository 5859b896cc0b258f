/*
 * Names why a cloud connection was refused; each constant serializes as its SerialName string,
 * mirrored in value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CloudRefusal(val value: String) {
    @SerialName("clockBehind") ClockBehind("clockBehind"),
    @SerialName("invalidKey") InvalidKey("invalidKey"),
    @SerialName("noSuchBoard") NoSuchBoard("noSuchBoard"),
    /**
     * None is a real constant written as "none", not a null.
     */
    @SerialName("none") None("none"),
}
