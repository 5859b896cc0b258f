/*
 * Lists the stream problem codes that can be serialized, and each constant's @SerialName equals
 * its value string, so JSON output and value agree.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkStreamProblem(val value: String) {
    @SerialName("cameraMissing") CameraMissing("cameraMissing"),
    @SerialName("camerasStarting") CamerasStarting("camerasStarting"),
    @SerialName("camerasUpdating") CamerasUpdating("camerasUpdating"),
    @SerialName("frameLoss") FrameLoss("frameLoss"),
    @SerialName("lowFps") LowFps("lowFps"),
    /**
     * None is an ordinary constant, so having no problem is written as the string "none", not as
     * null.
     */
    @SerialName("none") None("none"),
    @SerialName("reconnecting") Reconnecting("reconnecting"),
    @SerialName("updating") Updating("updating"),
    @SerialName("weakWifi") WeakWifi("weakWifi"),
}
