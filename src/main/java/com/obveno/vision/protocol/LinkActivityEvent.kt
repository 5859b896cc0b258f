/*
 * Serializable activity entry holding an id, severity level, message text and time string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkActivityEvent(
    val id: Int,
    val level: LinkActivityLevel,
    val text: String,
    val time: String,
)
