/*
 * Enumerates the stages an update job can report as serializable constants. Each constant is
 * written to and read from JSON by its SerialName text.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkUpdateJobStage(val value: String) {
    @SerialName("cameras") Cameras("cameras"),
    @SerialName("committing") Committing("committing"),
    @SerialName("finished") Finished("finished"),
    @SerialName("installing") Installing("installing"),
    @SerialName("none") None("none"),
    @SerialName("rebooting") Rebooting("rebooting"),
    @SerialName("receiving") Receiving("receiving"),
    @SerialName("unknown") Unknown("unknown"),
    @SerialName("verifying") Verifying("verifying"),
}
