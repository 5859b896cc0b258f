/*
 * Describes a failed model load by detail text, reason and retry flag.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ModelLoadFailure(
    val detail: String,
    val reason: ModelLoadFailureReason,
    val retryable: Boolean
)
