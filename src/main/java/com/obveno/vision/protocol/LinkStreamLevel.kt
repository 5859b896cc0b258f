/*
 * Rates stream quality at three serializable levels, and each constant's wire name matches its
 * value string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkStreamLevel(val value: String) {
    @SerialName("bad") Bad("bad"),
    @SerialName("good") Good("good"),
    @SerialName("poor") Poor("poor"),
}
