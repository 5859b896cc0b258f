/*
 * Serializable command with no fields, so only its type carries meaning.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class CalibrateCommand
