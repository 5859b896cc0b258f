/*
 * Serializable record of six required fields; decoding fails if any key is absent.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkHealthCheck(
    val group: String, val key: String, val label: String,
    val level: LinkHealthLevel, val note: String, val value: String
)
