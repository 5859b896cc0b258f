/*
 * Streamer states serialized as lowercase strings.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StreamerState(val value: String) {
    /**
     * SerialName sets each wire string and value repeats it, so edit both together.
     */
    @SerialName("connecting") Connecting("connecting"),
    @SerialName("failed") Failed("failed"),
    @SerialName("live") Live("live"),
    @SerialName("off") Off("off"),
    @SerialName("unavailable") Unavailable("unavailable"),
    @SerialName("waiting") Waiting("waiting");
}
