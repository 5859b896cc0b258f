/*
 * Serializable host settings; both ports are strings, and every field is required.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigHost(
    val port: String,
    val tlsCert: String,
    val tlsKey: String,
    val tlsPort: String,
    val tlsSelfSigned: Boolean,
)
