package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Timing measurements: per-stage durations in milliseconds, plus inference count and rate. */
@Serializable
data class LensTimings(
	val cameraMs: Double,
	val fitMs: Double,
	val homographyMs: Double,
	val inferenceCount: Int,
	val inferenceMs: Double,
	val inferenceRate: Int,
	val motionMs: Double,
	val optflowMs: Double,
	val prepMs: Double,
	val qualityMs: Double,
	val totalMs: Double,
)
