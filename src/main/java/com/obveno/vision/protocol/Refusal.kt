package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * The record an error reply carries: why the command was refused, and the link diagnostic when the
 * peer gave one.
 */
@Serializable
data class Refusal(
    val code: Code,
    val linkFailure: LinkFailure? = null,
    val message: String,
)
