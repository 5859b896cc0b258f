/*
 * Groups eight settings sections into one serializable record.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding needs every section to be present.
 */
@Serializable
data class Config(
    val auth: ConfigAuth,
    val boardStreamer: ConfigBoardStreamer,
    val cam: ConfigCam,
    val detection: ConfigDetection,
    val host: ConfigHost,
    val linkServer: ConfigLinkServer,
    val motion: ConfigMotion,
    val playerStreamer: ConfigPlayerStreamer
)
