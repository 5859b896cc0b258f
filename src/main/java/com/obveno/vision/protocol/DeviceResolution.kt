/*
 * Serializable record pairing a height and width with a list of integer frame rates.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceResolution(
    val framerates: List<Int>,
    val height: Int,
    val width: Int,
)
