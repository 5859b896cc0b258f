/*
 * Enumerates tracker event kinds, which kotlinx.serialization reads and writes as the listed
 * string names.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LensTrackerEvent(val value: String) {
    /**
     * Each SerialName equals its value, so the encoded text and value always agree.
     */
    @SerialName("none") None("none"),
    @SerialName("placeholderAdded") PlaceholderAdded("placeholderAdded"),
    @SerialName("placeholderResolved") PlaceholderResolved("placeholderResolved"),
    @SerialName("takeoutFinished") TakeoutFinished("takeoutFinished"),
    @SerialName("takeoutStarted") TakeoutStarted("takeoutStarted"),
    @SerialName("throwDetected") ThrowDetected("throwDetected")
}
