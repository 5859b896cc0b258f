/*
 * Lists three result codes, each serialized as the same lowercase string that its value property
 * holds.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Code(val value: String) {
    @SerialName("failed")
    Failed("failed"),
    @SerialName("refused")
    Refused("refused"),
    @SerialName("unsupported")
    Unsupported("unsupported")
}
