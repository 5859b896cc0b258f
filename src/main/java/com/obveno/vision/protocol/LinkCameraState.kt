/*
 * Enumerates the states a LinkCamera can report; each constant serializes under the lowercase name
 * that its value property also holds.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkCameraState(val value: String) {
    @SerialName("failed") Failed("failed"),
    @SerialName("offline") Offline("offline"),
    @SerialName("online") Online("online"),
    @SerialName("starting") Starting("starting"),
    @SerialName("unknown") Unknown("unknown");
}
