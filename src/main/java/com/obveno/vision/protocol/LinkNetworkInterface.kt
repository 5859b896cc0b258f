/*
 * Serializable record pairing a mac string with a name string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkNetworkInterface(val mac: String, val name: String)
