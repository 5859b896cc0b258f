/*
 * Notice severities, serialized as the lowercase names given by SerialName.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NoticeLevel(val value: String) {
    @SerialName("error") Error("error"),
    @SerialName("info") Info("info"),
    @SerialName("success") Success("success"),
    @SerialName("warning") Warning("warning"),
}
