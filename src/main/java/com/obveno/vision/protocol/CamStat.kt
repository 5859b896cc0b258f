/*
 * Serializable record of an id, slot, fps and width-by-height size; property names form its
 * serialized keys.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CamStat(
    val fps: Int,
    val height: Int,
    val id: Int,
    val slot: Int,
    val width: Int
)
