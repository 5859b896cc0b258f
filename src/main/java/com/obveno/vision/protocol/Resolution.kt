/*
 * Serializable pair of integer dimensions; height comes before width in positional construction.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Resolution(
    val height: Int,
    val width: Int,
)
