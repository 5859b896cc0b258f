/*
 * Partial ConfigDetection: either field may be omitted and then decodes as null.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ConfigDetectionPatch(
    val kernel: Int? = null,
    val threshold: Int? = null,
)
