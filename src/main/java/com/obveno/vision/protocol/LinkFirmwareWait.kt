/*
 * Names what a firmware update is waiting on; each constant serializes under the same string it
 * keeps in value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkFirmwareWait(val value: String) {
    @SerialName("commit") Commit("commit"),
    @SerialName("none") None("none"),
    @SerialName("stream") Stream("stream"),
}
