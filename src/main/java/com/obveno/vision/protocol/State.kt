/*
 * Bundles one serializable snapshot of calibration, camera, config, stats, status and turn data.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Lens and vantage default to null, so serialized input without them still decodes.
 */
@Serializable
data class State (
    val calibration: Calibration,
    val camSlotInputs: List<Int>,
    val camState: CamState,
    val camStats: List<CamStat>,
    val config: Config,
    val lens: LensReport? = null,
    val stats: Stats,
    val status: Status,
    val turn: Turn,
    val vantage: VantageReport? = null
)
