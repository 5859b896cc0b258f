/*
 * Serializable record pairing a string key and value with a sensitivity level.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryAttribute(
    val key: String,
    val sensitivity: TelemetrySensitivity,
    val value: String
)
