/*
 * Holds five required motion settings as one record that kotlinx serialization can encode and
 * decode.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigMotion(
    val kernel: Int,
    val scale: Double,
    val stableNumFrames: Int,
    val standbyMinutes: Int,
    val threshold: Int,
)
