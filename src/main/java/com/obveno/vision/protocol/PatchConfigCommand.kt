/*
 * Serializable command whose only payload is one ConfigPatch.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PatchConfigCommand(
    val patch: ConfigPatch,
)
