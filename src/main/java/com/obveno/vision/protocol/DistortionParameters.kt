/*
 * Serializable holder for two nested Double matrices, an enabled flag and a pixel error value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DistortionParameters(
    @SerialName("D")
    val d: List<List<Double>>,
    val enabled: Boolean,
    val errorPx: Double,
    @SerialName("K")
    val k: List<List<Double>>,
)
