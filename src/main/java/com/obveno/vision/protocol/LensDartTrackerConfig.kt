/*
 * Immutable tracker settings that kotlinx.serialization can encode and decode as one record.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensDartTrackerConfig(
    val handLatch: Boolean,
    val matchDistance: Double,
    val occlusionPlaceholders: Boolean
)
