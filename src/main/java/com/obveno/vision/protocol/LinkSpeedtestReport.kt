package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Wire DTO for a link speedtest report: throughput, packet counts, jitter and loss measured over the given [path].
 * Every field is required on the wire.
 */
@Serializable
data class LinkSpeedtestReport(
    /** Payload bytes actually received. */
    val bytesReceived: Long,
    val durationMs: Int,
    val jitterMs: Double,
    val linkLost: Boolean,
    /** Measured loss in percent. */
    val lossPct: Double,
    val mbpsAvg: Double,
    val mbpsMedian: Double,
    val mbpsMin: Double,
    val mbpsPeak: Double,
    val packetsReceived: Int,
    val packetsSent: Int,
    val path: LinkSpeedtestPath,
    val relaxed: Boolean,
)
