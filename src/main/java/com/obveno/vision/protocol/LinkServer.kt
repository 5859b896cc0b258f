/*
 * Holds a status record for kotlinx.serialization: camera and client counts, per-entry lists,
 * error text, throughput, flags and a streaming target.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Without SerialName annotations, each property name is its encoded field name, so renaming a
 * property changes the serialized format.
 */
@Serializable
data class LinkServer(
    val camErrors: List<String>,
    val camFps: List<Int>,
    val camsConfigured: Int,
    val camsStreaming: Int,
    val clients: Int,
    val error: String,
    val framesDropped: Long,
    val interfaces: List<List<String>>,
    val mbitS: Double,
    val present: Boolean,
    val serving: Boolean,
    val streamingTo: String,
)
