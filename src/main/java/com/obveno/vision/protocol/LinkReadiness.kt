/*
 * Readiness states that serialize as their SerialName strings, with each constant also keeping
 * that same text in value for use outside serialization.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkReadiness(val value: String) {
    /**
     * The SerialName text, not the Kotlin constant name, is what gets written and read.
     */
    @SerialName("camerasMissing")
    CamerasMissing("camerasMissing"),
    @SerialName("camerasUpdating")
    CamerasUpdating("camerasUpdating"),
    @SerialName("ok")
    Ok("ok"),
    @SerialName("starting")
    Starting("starting"),
    @SerialName("unknown")
    Unknown("unknown"),
    @SerialName("updating")
    Updating("updating")
}
