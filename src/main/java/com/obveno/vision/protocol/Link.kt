package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * The camera-link state sent to the host: `route` + `reconnecting` for the link ladder,
 * `verdict` for the warning tint.
 */
@Serializable
data class Link(
    /** What this unit can actually do. */
    val availability: List<LinkFeatureAvailability>,
    val cameraSource: String,
    val cameraSourceLabel: String,
    val cameraSourceProduct: String,
    /** The firmware channel; null when not reported. */
    val firmwareChannel: LinkFwChannel? = null,
    val firmwareNeedsHost: Boolean,
    /** Cumulative count of link interruptions. */
    val interruptions: Long,
    /** True while the link is retrying. */
    val reconnecting: Boolean,
    /** Which network path the frames arrive over. */
    val route: LinkRoute,
    val state: LinkBoardState,
    val verdict: LinkStreamVerdict,
)
