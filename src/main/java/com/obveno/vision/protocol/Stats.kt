/*
 * Serializable record of frame width, height and rate plus CPU and memory use.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Stats (
    val cpuPercent: Double,
    val fps: Int,
    val height: Int,
    val memoryBytes: Long,
    val width: Int
)
