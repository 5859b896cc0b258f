/*
 * Serializable command payload carrying a single field, the maximum slot count.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
public data class AutoSelectCamerasCommand(
    val maxSlots: Int,
)
