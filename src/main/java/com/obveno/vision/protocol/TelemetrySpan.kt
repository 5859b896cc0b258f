package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * A span — one timed unit of work. Spans nest via [parentSpanId] within a
 * [traceId].
 *
 * Timestamps are in microseconds.
 */
@Serializable
data class TelemetrySpan(
    val attributes: List<TelemetryAttribute>,
    val endUs: Long,
    val entity: String,
    val error: TelemetryError? = null,
    val events: List<TelemetrySpanEvent>,
    val kind: TelemetrySpanKind,
    val name: String,
    val ok: Boolean,
    val parentSpanId: String,
    val spanId: String,
    val startUs: Long,
    val traceId: String,
)
