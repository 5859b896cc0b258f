package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to get the lens config.
 */
@Serializable
class GetLensConfigCommand
