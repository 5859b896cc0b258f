/*
 * Holds one diagnostic entry as a string key and string value, kotlinx-serializable.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkDiagnosticEntry(
    val key: String,
    val value: String,
)
