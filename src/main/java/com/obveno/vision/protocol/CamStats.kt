/*
 * Serializable record pairing a list of fps values with one Resolution.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamStats(
    val fps: List<Int>,
    val resolution: Resolution
)
