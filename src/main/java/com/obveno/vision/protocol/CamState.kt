/*
 * Serializable pair of independent flags: whether opened and whether running.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamState(
    val isOpened: Boolean,
    val isRunning: Boolean
)
