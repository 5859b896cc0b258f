/*
 * Each field is nullable and defaults to null, so keys missing from the input decode as null.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigLinkServerPatch(
    val enabled: Boolean? = null,
    val interfaces: List<String>? = null,
    val name: String? = null
)
