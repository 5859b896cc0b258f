/*
 * Field-less serializable command; being a plain class, its instances compare by identity.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class GetCamStatsCommand
