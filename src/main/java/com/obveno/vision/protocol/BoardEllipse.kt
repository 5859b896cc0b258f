/*
 * Serializable ellipse given by center, width, height and rotation, plus a separate seg20 point,
 * all stored as doubles.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class BoardEllipse(
  val cx: Double,
  val cy: Double,
  val height: Double,
  val rotation: Double,
  val seg20X: Double,
  val seg20Y: Double,
  val width: Double,
)
