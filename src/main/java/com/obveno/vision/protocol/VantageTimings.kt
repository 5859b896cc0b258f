/*
 * Holds a serializable set of millisecond durations, one per processing stage plus a total, all as
 * Double values.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No field has a default, so kotlinx.serialization decoding fails unless all twelve fields are
 * present.
 */
@Serializable
data class VantageTimings(
    val countMs: Double,
    val dartMs: Double,
    val decodeMs: Double,
    val detectMs: Double,
    val diffMs: Double,
    val electionMs: Double,
    val prepMs: Double,
    val resizeMs: Double,
    val retMs: Double,
    val stateMs: Double,
    val takeoutMs: Double,
    val totalMs: Double,
)
