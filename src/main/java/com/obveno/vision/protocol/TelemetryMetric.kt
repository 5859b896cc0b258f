/*
 * Serializable record of one metric sample; no property has a default, so every field must be
 * present when decoding.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryMetric(
    val bounds: List<Double>,
    val count: Long,
    val counts: List<Long>,
    val kind: TelemetryMetricKind,
    val labels: List<TelemetryLabel>,
    val name: String,
    val unit: String,
    val value: Double,
)
