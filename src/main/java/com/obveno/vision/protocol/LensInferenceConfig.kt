/*
 * Serializable pair of confidence values, one for boards and one for darts.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensInferenceConfig(
    val boardConfidence: Double,
    val dartConfidence: Double,
)
