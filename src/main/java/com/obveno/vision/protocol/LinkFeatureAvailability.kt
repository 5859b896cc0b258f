/*
 * Pairs one LinkFeature with its LinkAvailability, serialized as fields availability and feature.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkFeatureAvailability(
    val availability: LinkAvailability,
    val feature: LinkFeature,
)
