/*
 * Defines a serializable message holding one name string with no default value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class UserCreateBoardCommand(val name: String)
