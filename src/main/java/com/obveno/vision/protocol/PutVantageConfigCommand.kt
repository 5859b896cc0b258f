package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to replace the vantage config with [config].
 */
@Serializable
data class PutVantageConfigCommand(
    val config: VantageConfig,
)
