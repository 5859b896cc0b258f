/*
 * Severity levels whose serialized name is the same lowercase text each entry keeps in value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkActivityLevel(val value: String) {
    @SerialName("bad")
    Bad("bad"),

    @SerialName("info")
    Info("info"),

    @SerialName("warn")
    Warn("warn"),
}
