/*
 * A serializable record of five values: three counts, a percentage and a state, with property
 * names used as keys.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkCameraUpdate(val camera: Int,
                            val cameras: Int,
                            val failed: Int,
                            val percent: Int,
                            val state: LinkCameraUpdateState)
