/*
 * Serializable wrapper that carries CamTuneResult entries as a single list named cams.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamTuning(val cams: List<CamTuneResult>)
