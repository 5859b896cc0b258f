/*
 * Lists the five model states; each serializes as its value string.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Constants are declared alphabetically, so ordinal order does not follow any load lifecycle.
 */
@Serializable
enum class ModelState(val value: String) {
    @SerialName("failed")
    Failed("failed"),
    @SerialName("loading")
    Loading("loading"),
    @SerialName("none")
    None("none"),
    @SerialName("ready")
    Ready("ready"),
    @SerialName("unloaded")
    Unloaded("unloaded")
}
