/*
 * Lists five motion classes, each serialized as its lowercase name.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VantageMotionClass(val value: String) {
    /**
     * SerialName sets the serialized text, and value repeats it, so keep both equal when renaming.
     */
    @SerialName("dart")
    Dart("dart"),

    @SerialName("hand")
    Hand("hand"),

    @SerialName("stable")
    Stable("stable"),

    @SerialName("takeout")
    Takeout("takeout"),

    @SerialName("unstable")
    Unstable("unstable")
}
