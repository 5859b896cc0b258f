/*
 * Carries a single LinkCodec choice as a kotlinx-serializable command payload.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkSetCodecCommand(val codec: LinkCodec)
