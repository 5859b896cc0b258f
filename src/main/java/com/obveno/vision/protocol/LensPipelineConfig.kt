/*
 * Carries pipeline settings as an immutable serializable record; every field is required when
 * decoding.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Serialized keys equal the property names, since none is renamed.
 */
@Serializable
data class LensPipelineConfig(
    val bootstrapInterval: Int,
    val cooldownFrames: Int,
    val fps: Int,
    val handDetection: Boolean,
    val modelSize: Int,
    val preserveAspect: Boolean,
    val scale: Double,
    val slowTakeoutFrames: Int,
    val zoom: Double,
)
