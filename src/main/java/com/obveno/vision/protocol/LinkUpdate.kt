package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Result of a link firmware update check. */
@Serializable
data class LinkUpdate(
    val available: Boolean,
    /** Release channel the result is for; may be missing from the payload. */
    val channel: LinkFwChannel? = null,
    val checked: Boolean,
    val notes: String,
    val required: Boolean,
    val url: String,
    val version: String
)
