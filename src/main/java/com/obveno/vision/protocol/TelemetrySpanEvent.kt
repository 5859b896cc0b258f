/*
 * Serializable value holding an event name, a Long timestamp and its attributes.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetrySpanEvent(
    val attributes: List<TelemetryAttribute>,
    val name: String,
    val timeUs: Long,
)
