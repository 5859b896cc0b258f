package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to replace the lens config with [config].
 */
@Serializable
data class PutLensConfigCommand(
    val config: LensConfig,
)
