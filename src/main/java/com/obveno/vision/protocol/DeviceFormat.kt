/*
 * Names one format of a device and lists the resolutions it supports.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeviceFormat(
    val name: String,
    val resolutions: List<DeviceResolution>,
)
