/*
 * Serializable snapshot of a link speed test: whether it is running or finished, with its report
 * and latest tick.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkSpeedtest(
  val active: Boolean,
  val done: Boolean,
  val report: LinkSpeedtestReport,
  val tick: LinkSpeedtestTick,
)
