/*
 * Describes one Wi-Fi network as a serializable record of band, signal readings and security.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The rssi2G and rssi5G fields use the lowercase wire keys rssi2g and rssi5g.
 */
@Serializable
public data class LinkWifiNetwork(
  public val bandGhz: Int,
  public val bars: Int,
  public val freqMhz: Int,
  public val rssi: Int,
  @SerialName("rssi2g")
  public val rssi2G: Int,
  @SerialName("rssi5g")
  public val rssi5G: Int,
  public val secured: Boolean,
  public val security: LinkWifiSecurity,
  public val ssid: String,
)
