/*
 * Lists the four model load failure reasons for serialization.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each constant's SerialName matches its value string, so the serialized name equals value;
 * changing only one would make them differ.
 */
@Serializable
enum class ModelLoadFailureReason(val value: String) {
    @SerialName("decryptKeyFetch")
    DecryptKeyFetch("decryptKeyFetch"),
    @SerialName("decryptSessionsExhausted")
    DecryptSessionsExhausted("decryptSessionsExhausted"),
    @SerialName("decryptionFailed")
    DecryptionFailed("decryptionFailed"),
    @SerialName("unreadable")
    Unreadable("unreadable")
}
