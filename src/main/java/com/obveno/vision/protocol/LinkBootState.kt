/*
 * Enumerates boot states; each constant serializes under the same lowercase name that its value
 * property holds.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkBootState(val value: String) {
    @SerialName("committed") Committed("committed"),
    @SerialName("trial") Trial("trial"),
    @SerialName("unknown") Unknown("unknown");
}
