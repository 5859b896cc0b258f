/*
 * Describes one tracked dart as a kotlinx.serialization value: confidence, four Point positions, a
 * Point list, a Segment and its name, an index and three flags.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensTrackedDart(
    val confidence: Double,
    val coords: Point,
    val hasFit: Boolean,
    val imageCoords: Point,
    val index: Int,
    val lineTailBoard: Point,
    val lineTipBoard: Point,
    val placeholder: Boolean,
    val rejected: Boolean,
    val roiQuadBoard: List<Point>,
    val segment: Segment,
    val segmentName: String
)
