/*
 * Serializable payload pairing an agent string with its list of per-board telemetry entries.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryResource(
    val agent: String,
    val boards: List<TelemetryBoardResource>,
)
