/*
 * Three levels that serialize as lowercase strings via SerialName.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkHealthLevel(val value: String) {
    /**
     * Entries are declared alphabetically, so their ordinal order implies no ranking.
     */
    @SerialName("bad")    Bad("bad"),
    @SerialName("normal") Normal("normal"),
    @SerialName("warn")   Warn("warn"),
}
