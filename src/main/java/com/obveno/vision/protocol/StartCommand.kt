/*
 * Declares a serializable start command that has no fields or payload.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class StartCommand
