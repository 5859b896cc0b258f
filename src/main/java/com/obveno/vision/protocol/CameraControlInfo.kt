/*
 * Holds one camera control as a serializable value: its identifier and type, integer bounds, step,
 * default and current value, read-only and inactive flags, and labelled menu entries.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Only autoPartner has a default, so kotlinx.serialization decoding fails if any other field is
 * absent.
 */
@Serializable
data class CameraControlInfo (val autoPartner: CameraControl? = null,
                              val def: Int,
                              val id: CameraControl,
                              val inactive: Boolean,
                              val max: Int,
                              val menu : List<CameraControlItem>,
                              val min: Int,
                              val readOnly: Boolean,
                              val step: Int,
                              val type: CameraControlType,
                              val value: Int)
