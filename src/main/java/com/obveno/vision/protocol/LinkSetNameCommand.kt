/*
 * Carries one name string as a serializable payload, with no length or emptiness check.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkSetNameCommand(val name: String)
