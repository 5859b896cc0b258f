/*
 * Serializable value type carrying one telemetry entry's fields, with error as the only optional
 * one.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can omit error when encoding and fills in null when decoding input that
 * lacks it.
 */
@Serializable
data class TelemetryRecord(
    val attributes: List<TelemetryAttribute>,
    val audience: TelemetryAudience,
    val entity: String,
    val error: TelemetryError? = null,
    val event: String,
    val message: String,
    val repeats: Int,
    val severity: TelemetrySeverity,
    val spanId: String,
    val timeMs: Long,
    val traceId: String,
)
