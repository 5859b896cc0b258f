/*
 * Carries calibration flags, sizes and nested matrix lists as a plain serializable record;
 * kotlinx.serialization generates its encoder and decoder.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding throws unless every key appears in the input.
 */
@Serializable
data class CamCalibration(
    val calibrated: Boolean,
    val calibrating: Boolean,
    val d: List<Double>,
    val errorPx: Double,
    val fitFailed: Boolean,
    val hasDistortion: Boolean,
    val hasStoredFit: Boolean,
    val hasUndistorted: Boolean,
    val height: Int,
    val homography: List<List<Double>>,
    val homographyUndistorted: List<List<Double>>,
    val k: List<List<Double>>,
    val slot: Int,
    val width: Int,
)
