/*
 * Serializable mount mode whose serial names match each constant's value string, so encoded form
 * and value agree.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LensMountMode(
    val value: String,
) {
    @SerialName("handHeld")
    HandHeld("handHeld"),

    @SerialName("static")
    Static("static"),

    @SerialName("unknown")
    Unknown("unknown"),
}
