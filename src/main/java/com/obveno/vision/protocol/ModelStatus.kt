/*
 * Serializable model status; failure defaults to null, so input may omit it.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ModelStatus(
    val failure: ModelLoadFailure? = null,
    val runtime: String,
    val state: ModelState,
)
