package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** One kept board. */
@Serializable
data class KeptBoard(
    val apiKey: String,
    val id: String,
    val name: String,
)
