package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to get the dynamic config.
 */
@Serializable
class GetDynamicConfigCommand
