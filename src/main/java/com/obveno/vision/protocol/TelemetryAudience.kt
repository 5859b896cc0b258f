/*
 * Serializable set of audiences, each using one string as both its serialized name and its value
 * property.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TelemetryAudience(val value: String) {
    @SerialName("dev")
    Dev("dev"),

    @SerialName("support")
    Support("support"),

    @SerialName("user")
    User("user")
}
