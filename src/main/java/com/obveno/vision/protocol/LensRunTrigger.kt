/*
 * Enumerates seven trigger kinds, each serializing to the same camelCase string that its value
 * property exposes.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LensRunTrigger(val value: String) {
    @SerialName("bootstrap")
    Bootstrap("bootstrap"),

    @SerialName("camSettle")
    CamSettle("camSettle"),

    @SerialName("manual")
    Manual("manual"),

    @SerialName("motionSettle")
    MotionSettle("motionSettle"),

    @SerialName("slowTakeout")
    SlowTakeout("slowTakeout"),

    @SerialName("staleFit")
    StaleFit("staleFit"),

    @SerialName("takeoutProbe")
    TakeoutProbe("takeoutProbe"),
}
