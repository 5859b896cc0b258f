/*
 * Serializable turn snapshot bundling connection and running flags, a detection event, board
 * status and the throws made.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Turn(
    val connected: Boolean,
    val event: DetectionEvent,
    val running: Boolean,
    val status: BoardStatus,
    val throws: List<Throw>
)
