/*
 * Holds the API key and board id, both required strings when decoded.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAuth(
    val apiKey: String,
    val boardId: String
)
