/*
 * Defines nine lens actions as an enum where each constant's serialized name equals its value
 * string, so serialization and the value property give the same text.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Actions for a camera lens, serialized by their [value] names. */
@Serializable
enum class LensAction(val value: String) {
    /**
     * Each SerialName matches its value argument; changing only one of them would make the
     * serialized text and value differ.
     */
    @SerialName("dartsReset") DartsReset("dartsReset"),
    @SerialName("motionReset") MotionReset("motionReset"),
    @SerialName("occupancyResync") OccupancyResync("occupancyResync"),
    @SerialName("queueClear") QueueClear("queueClear"),
    @SerialName("refit") Refit("refit"),
    @SerialName("resultDropped") ResultDropped("resultDropped"),
    @SerialName("stabilityReset") StabilityReset("stabilityReset"),
    @SerialName("trackerReset") TrackerReset("trackerReset"),
    @SerialName("trackerSeed") TrackerSeed("trackerSeed"),
}
