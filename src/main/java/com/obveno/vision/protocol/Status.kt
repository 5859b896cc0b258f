/*
 * Holds one immutable status snapshot that kotlinx.serialization can encode and decode as a single
 * object.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No field has a default, so with the default configuration decoding fails if any key is missing,
 * and each nested type must itself be serializable.
 */
@Serializable
data class Status(
    val blocker: StartBlocker,
    val boardCam: ExtraCam,
    val boardStreamer: Streamer,
    val calibrated: Boolean,
    val calibratingCams: List<Int>,
    val clockSkewSeconds: Long,
    val cloud: CloudState,
    val cloudRefusal: CloudRefusal,
    val linkServer: LinkServer,
    val matchId: String,
    val model: ModelStatus,
    val playerCam: ExtraCam,
    val playerStreamer: Streamer,
    val setupPending: Boolean,
    val takenOver: Boolean,
    val tuningCams: List<Int>,
    val updateAvailable: String,
    val version: String,
)
