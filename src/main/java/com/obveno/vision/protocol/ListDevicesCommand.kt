package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Asks a connected device to list its devices.
 */
@Serializable
class ListDevicesCommand
