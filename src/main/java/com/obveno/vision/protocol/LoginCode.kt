/*
 * Holds a login code reply with its user code, verification links, expiry value, active flag and
 * error text.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LoginCode(
    val active: Boolean,
    val error: String,
    val expiresIn: Int,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String
)
