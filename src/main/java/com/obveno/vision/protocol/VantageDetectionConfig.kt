/*
 * Serializable detection settings; only kernel and threshold are required.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class VantageDetectionConfig(
    val houghThreshold: Int? = null,
    val kernel: Int,
    val minContourArea: Double? = null,
    val minNewPixels: Int? = null,
    val minNewRatio: Double? = null,
    val threshold: Int,
)
