/*
 * Carries one on/off flag for the light as a kotlinx-serializable payload.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkSetLightCommand(val on: Boolean)
