/*
 * Serializable record of one board in an account, with its detection counts.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class AccountBoard(
    val accuracy: Double,
    val corrections: Int,
    val detections: Int,
    val id: String,
    val name: String,
    val type: String,
)
