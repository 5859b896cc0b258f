/*
 * Lists the reasons starting can be blocked; each constant serializes under a @SerialName matching
 * its value property exactly.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What currently prevents starting. */
@Serializable
enum class StartBlocker(val value: String) {
    @SerialName("noCamera") NoCamera("noCamera"),
    @SerialName("noConnection") NoConnection("noConnection"),
    @SerialName("noCredentials") NoCredentials("noCredentials"),
    @SerialName("none") None("none")
}
