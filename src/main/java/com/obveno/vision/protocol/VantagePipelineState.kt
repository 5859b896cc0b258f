/*
 * Serializable state pairing a required calibration with an optional vantage report that defaults
 * to null.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VantagePipelineState(
    val calibration: Calibration,
    val vantage: VantageReport? = null,
)
