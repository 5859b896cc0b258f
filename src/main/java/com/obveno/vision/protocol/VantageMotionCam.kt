/*
 * Holds one serializable record of integer pixel counts and boolean flags, tagged with an integer
 * camId.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so kotlinx.serialization rejects input missing any field.
 */
@Serializable
data class VantageMotionCam(
    val backgroundPixels: Int,
    val boardPixels: Int,
    val camId: Int,
    val dartBackgroundPixels: Int,
    val dartFramesReached: Boolean,
    val dartPixels: Int,
    val handFramesReached: Boolean,
    val isDart: Boolean,
    val isHand: Boolean,
    val isStable: Boolean,
    val isTakeout: Boolean,
    val numDarts: Int,
    val takeoutBackgroundPixels: Int,
    val takeoutFramesReached: Boolean,
    val takeoutPixels: Int
)
