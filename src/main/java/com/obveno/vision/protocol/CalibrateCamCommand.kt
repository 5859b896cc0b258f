/*
 * Serializable command value whose only payload is one integer slot.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CalibrateCamCommand(val slot: Int)
