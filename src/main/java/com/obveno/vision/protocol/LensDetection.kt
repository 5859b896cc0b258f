/*
 * Pairs tracked darts with one tracker event; both types must be serializable too.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensDetection(val darts: List<LensTrackedDart>, val event: LensTrackerEvent)
