/*
 * Serializable value holding three optional settings.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * A decoded payload missing any of these keys leaves that field null.
 */
@Serializable
data class ConfigBoardStreamerPatch(
    val boardCam: Boolean? = null,
    val enabled: Boolean? = null,
    val slot: Int? = null,
)
