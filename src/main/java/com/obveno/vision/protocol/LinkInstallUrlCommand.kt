/*
 * Serializable data class holding one url string, encoded under the key url.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkInstallUrlCommand(val url: String)
