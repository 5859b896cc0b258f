/*
 * Tags a LinkFeature id with integer version and flags, without range checks.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkFeatureEntry(
    val flags: Int,
    val id: LinkFeature,
    val version: Int,
)
