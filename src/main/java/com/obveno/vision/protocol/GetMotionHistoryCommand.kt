package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to get the motion history.
 */
@Serializable
class GetMotionHistoryCommand
