/*
 * Defines a serializable message carrying one board identifier string, which decoding requires
 * because it has no default.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class UserClaimBoardCommand(val boardId: String)
