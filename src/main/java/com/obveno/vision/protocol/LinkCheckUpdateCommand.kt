/*
 * A serializable command whose channel decodes to null when input omits it.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkCheckUpdateCommand(val channel: LinkFwChannel? = null)
