/*
 * Serializable command whose only data is one required Boolean flag, open.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkScreenOpenCommand(
    val open: Boolean,
)
