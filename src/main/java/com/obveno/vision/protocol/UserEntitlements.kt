/*
 * Defines a serializable pair of boolean flags; neither has a default, so decoding requires both.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class UserEntitlements(
    val fourCam: Boolean,
    val linkServer: Boolean
)
