/*
 * Holds a link server's complete configuration, encoded and decoded through kotlinx.serialization.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigLinkServer(
    val enabled: Boolean,
    val interfaces: List<String>,
    val name: String
)
