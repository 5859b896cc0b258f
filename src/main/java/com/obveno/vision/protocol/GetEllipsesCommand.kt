package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Command to get the ellipses.
 */
@Serializable
class GetEllipsesCommand
