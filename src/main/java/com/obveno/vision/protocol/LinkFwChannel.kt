/*
 * Enum of channel names that serialize as lowercase strings.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkFwChannel(val value: String) {
    /**
     * Each SerialName equals its value string; keep the two matching when adding entries.
     */
    @SerialName("beta")   Beta("beta"),
    @SerialName("dev")    Dev("dev"),
    @SerialName("stable") Stable("stable"),
}
