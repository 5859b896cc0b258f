package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Status of the extra (second) camera.
 */
@Serializable
data class ExtraCam(
    val height: Int,
    /** Reason for the current [ExtraCamState]. */
    val reason: String,
    val state: ExtraCamState,
    val width: Int,
)
