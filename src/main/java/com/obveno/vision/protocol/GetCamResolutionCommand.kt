/*
 * Serializable command with no fields, so its encoded form holds no properties.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class GetCamResolutionCommand
