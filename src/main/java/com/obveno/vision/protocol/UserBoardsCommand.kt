/*
 * Defines a serializable message with no properties, so its encoded form carries no data.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class UserBoardsCommand
