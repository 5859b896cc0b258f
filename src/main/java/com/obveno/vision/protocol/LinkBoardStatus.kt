/*
 * Serializable board-status snapshot that nests the board info and Wi-Fi state types.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkBoardStatus(
    val camCount: Int,
    val info: LinkBoardInfo,
    val streaming: Boolean,
    val wifi: LinkWifiState,
)
