/*
 * Serializable error record holding a code, detail text, a domain and a retryable flag.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryError(
    val code: String,
    val detail: String,
    val domain: String,
    val retryable: Boolean,
)
