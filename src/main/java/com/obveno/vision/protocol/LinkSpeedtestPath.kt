/*
 * Serializable set of link paths a speed test can name; each serialized name matches the
 * constant's value string, including an unknown fallback.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LinkSpeedtestPath(val value: String) {
  @SerialName("lan") Lan("lan"),
  @SerialName("usb") Usb("usb"),
  @SerialName("unknown") Unknown("unknown"),
  @SerialName("wifi") Wifi("wifi");
}
