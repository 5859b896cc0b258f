/*
 * Lists the stages a firmware update can report, each serialized under the same string it keeps in
 * value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkFirmwareStage(val value: String) {
    @SerialName("cameras") Cameras("cameras"),
    @SerialName("checking") Checking("checking"),
    @SerialName("downloading") Downloading("downloading"),
    @SerialName("flashing") Flashing("flashing"),
    @SerialName("none") None("none"),
    @SerialName("rebooting") Rebooting("rebooting"),
    @SerialName("receiving") Receiving("receiving"),
    @SerialName("startingUp") StartingUp("startingUp"),
    @SerialName("unknown") Unknown("unknown"),
    @SerialName("verifying") Verifying("verifying"),
}
