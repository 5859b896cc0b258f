/*
 * Serializable pair of a TuneOutcome and an integer slot; CamTuning holds a list of these.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamTuneResult(val outcome: TuneOutcome, val slot: Int)
