/*
 * Serializable command holding one Int duration; nothing here checks its range, so zero or
 * negatives pass.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkRunSpeedtestCommand(
    val durationMs: Int,
)
