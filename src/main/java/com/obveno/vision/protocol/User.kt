/*
 * Serializable user record combining avatar, name, entitlements, login code, and plus, restored
 * and signed-in flags.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val avatar: Int,
    val entitlements: UserEntitlements,
    val login: LoginCode,
    val name: String,
    val plus: Boolean,
    val restored: Boolean,
    val signedIn: Boolean
)
