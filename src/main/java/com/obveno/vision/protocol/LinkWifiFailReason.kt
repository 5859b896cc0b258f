/*
 * Enumerates the serializable fail-reason codes, including None and Unknown entries.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkWifiFailReason(val value: String) {
    @SerialName("noIp") NoIp("noIp"),
    @SerialName("none") None("none"),
    @SerialName("notFound") NotFound("notFound"),
    @SerialName("rejected") Rejected("rejected"),
    @SerialName("timeout") Timeout("timeout"),
    @SerialName("unknown") Unknown("unknown"),
    @SerialName("wrongPassword") WrongPassword("wrongPassword"),
}
