/*
 * Bundles the current state, samples, two event lists and nullable camAvgKb entries; uptimeMin
 * defaults to null, so decoding accepts input without it.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkBoardActivity(
    val camAvgKb: List<Int?>,
    val events: List<LinkActivityEvent>,
    val linkEvents: List<LinkActivityEvent>,
    val now: LinkActivityNow,
    val samples: List<LinkActivitySample>,
    val uptimeMin: Int? = null,
)
