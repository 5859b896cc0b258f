/*
 * A serializable message with no fields, so its type alone is the whole payload.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class ResetCommand
