/*
 * Holds one board's flags, camera count and text fields as a record that kotlinx.serialization can
 * encode and decode.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so decoding fails unless all twelve values are
 * present.
 */
@Serializable
data class TelemetryBoardResource(
    val calibrated: Boolean,
    val cameras: Int,
    val connected: Boolean,
    val id: String,
    val kind: String,
    val linkFirmware: String,
    val linkProduct: String,
    val linkRoute: String,
    val model: String,
    val modelFailure: String,
    val modelRuntime: String,
    val source: String,
)
