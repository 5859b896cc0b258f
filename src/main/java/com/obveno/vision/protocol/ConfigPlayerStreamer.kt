/*
 * Serializable settings object holding only the player streamer's enabled flag.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigPlayerStreamer(
    val enabled: Boolean
)
