/*
 * Pairs a list of LensFrame inputs with a runtime string; both are required.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensReport(
    val inputs: List<LensFrame>,
    val runtime: String,
)
