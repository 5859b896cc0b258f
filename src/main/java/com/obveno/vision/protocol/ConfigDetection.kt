/*
 * Serializable pair of integer settings, kernel and threshold, both required when decoding.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigDetection(
    val kernel: Int,
    val threshold: Int,
)
