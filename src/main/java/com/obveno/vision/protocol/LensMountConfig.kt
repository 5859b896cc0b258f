/*
 * Serializable settings: emaAttack and emaDecay rates plus a pixel threshold for handheld.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensMountConfig(
    val emaAttack: Double,
    val emaDecay: Double,
    val handheldThresholdPx: Double,
)
