/*
 * Lists the framing outcomes. Each constant serializes under a camel-case name that its value
 * string repeats.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LensFraming(val value: String) {
    @SerialName("noBoard")
    NoBoard("noBoard"),
    @SerialName("occluded")
    Occluded("occluded"),
    @SerialName("ok")
    Ok("ok"),
    @SerialName("outOfFrame")
    OutOfFrame("outOfFrame"),
    @SerialName("tooClose")
    TooClose("tooClose"),
    @SerialName("tooFar")
    TooFar("tooFar"),
    @SerialName("tooShallow")
    TooShallow("tooShallow"),
    @SerialName("tooSteep")
    TooSteep("tooSteep"),
    @SerialName("unknown")
    Unknown("unknown")
}
