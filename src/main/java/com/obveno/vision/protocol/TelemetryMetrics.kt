/*
 * Batch of metric samples serialized together under one millisecond timestamp for the whole batch.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryMetrics(
    val metrics: List<TelemetryMetric>,
    val timeMs: Long,
)
