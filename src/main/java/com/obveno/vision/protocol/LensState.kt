/*
 * Serializable holder for one optional lens report; if the field is missing when decoded, it stays
 * null.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LensState(
    val lens: LensReport? = null,
)
