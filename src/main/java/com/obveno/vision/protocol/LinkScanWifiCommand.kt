/*
 * Serializable command without properties; only its type distinguishes it from other commands.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
class LinkScanWifiCommand
