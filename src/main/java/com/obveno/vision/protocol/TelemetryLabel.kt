/*
 * Serializable pair of key and value strings, encoded and decoded through kotlinx.serialization.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryLabel(
    val key: String,
    val value: String,
)
