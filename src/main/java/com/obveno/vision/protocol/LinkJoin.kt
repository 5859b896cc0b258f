/*
 * Serializable record pairing an active flag with an ssid string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkJoin(val active: Boolean, val ssid: String)
