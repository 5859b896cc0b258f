/*
 * Mirrors ConfigMotion without scale; each field is nullable and decodes as null when omitted.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigMotionPatch(
    val kernel: Int? = null,
    val stableNumFrames: Int? = null,
    val standbyMinutes: Int? = null,
    val threshold: Int? = null,
)
