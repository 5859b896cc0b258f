/*
 * Lists the Wi-Fi security kinds a network can report; each constant serializes as the same
 * lowercase string it exposes through value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class LinkWifiSecurity(
  public val `value`: String,
) {
  @SerialName("open")
  Open("open"),
  @SerialName("unknown")
  Unknown("unknown"),
  @SerialName("wep")
  Wep("wep"),
  @SerialName("wpa")
  Wpa("wpa"),
  @SerialName("wpa2")
  Wpa2("wpa2"),
  @SerialName("wpa3")
  Wpa3("wpa3"),
}
