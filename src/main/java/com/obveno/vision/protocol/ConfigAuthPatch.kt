/*
 * Holds an optional API key and board id; fields missing from the input decode as null.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigAuthPatch(
    val apiKey: String? = null,
    val boardId: String? = null,
)
