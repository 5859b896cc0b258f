/*
 * Names the Wi-Fi signal grades, including unknown; each constant serializes as the same lowercase
 * string it holds in value.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class LinkWifiSignal(
  public val `value`: String,
) {
  @SerialName("critical")
  Critical("critical"),
  @SerialName("fair")
  Fair("fair"),
  @SerialName("good")
  Good("good"),
  @SerialName("poor")
  Poor("poor"),
  @SerialName("unknown")
  Unknown("unknown"),
}
