/*
 * Serializable report carrying motion state and timings, tagged with a Long sequence number.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VantageReport(
    val motion: VantageMotionState,
    val seq: Long,
    val timings: VantageTimings,
)
