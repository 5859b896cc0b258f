/*
 * Serializable frame that pairs a pipeline state and tracked points with two integer fields.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensFrame(
    val fps: Int,
    val input: Int,
    val state: LensPipelineState,
    val trackedPoints: List<Point>
)
