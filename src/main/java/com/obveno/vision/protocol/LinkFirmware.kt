/*
 * Serializable snapshot of a firmware update's progress, whose result, stage and waiting fields
 * are decoded from strings through the three sibling enums.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkFirmware(
    val active: Boolean,
    val camera: Int,
    val cameras: Int,
    val following: Boolean,
    val job: Long,
    val percent: Int,
    val rejoining: String,
    val result: LinkFirmwareResult,
    val stage: LinkFirmwareStage,
    val version: String,
    val waiting: LinkFirmwareWait,
)
