/*
 * Groups one serializable snapshot of a board's camera, config, statistics, status and turn data;
 * decoding fails if any field is missing.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class BoardState(
    val camSlotInputs: List<Int>,
    val camState: CamState,
    val camStats: List<CamStat>,
    val config: Config,
    val stats: Stats,
    val status: Status,
    val turn: Turn
)
