/*
 * Serializable streamer status: availability with reason, room, StreamerState and viewer count.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Streamer (
    val available: Boolean,
    val reason: String,
    val room: String,
    val state: StreamerState,
    val viewers: Int
)
