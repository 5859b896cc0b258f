/*
 * Serializable record of a Bed with two integers; the constructor accepts any integer values
 * unchecked.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Segment(
    val bed: Bed,
    val multiplier: Int,
    val number: Int,
)
