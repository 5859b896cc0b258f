/*
 * Enumerates bed values. Each constant's value string equals its SerialName, so serialized text
 * and value always match.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class Bed(public val value: String) {
    /**
     * The Kotlin name BedDouble differs from its wire name, double.
     */
    @SerialName("double")
    BedDouble("double"),

    @SerialName("outside")
    Outside("outside"),

    @SerialName("single")
    Single("single"),

    @SerialName("singleInner")
    SingleInner("singleInner"),

    @SerialName("singleOuter")
    SingleOuter("singleOuter"),

    @SerialName("triple")
    Triple("triple");
}
