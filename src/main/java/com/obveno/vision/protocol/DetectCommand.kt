/*
 * Serializable command with no properties, so it encodes without any fields.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class DetectCommand
