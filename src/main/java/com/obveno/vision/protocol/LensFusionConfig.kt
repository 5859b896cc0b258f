package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Settings for fusing the results of multiple lenses. */
@Serializable
data class LensFusionConfig(
    val agreeDistance: Double,
    val lineIntersection: Boolean,
    val maxRadius: Double,
    val minCrossAngle: Double,
    val viewErrorTolerance: Double,
)
