/*
 * Declares a serializable command class that has no properties.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * It carries no data, so only its type distinguishes it.
 */
@Serializable
class GetVantageConfigCommand
