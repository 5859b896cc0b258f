/*
 * Holds one serializable speed test reading for a link: byte count, elapsed time, jitter, current
 * and average throughput, and packets sent and lost.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkSpeedtestTick(
    val bytes: Long,
    val elapsedMs: Int,
    val jitterMs: Double,
    val mbps: Double,
    val mbpsAvg: Double,
    val packets: Int,
    val packetsLost: Int,
)
