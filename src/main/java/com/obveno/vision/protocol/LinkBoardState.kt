/*
 * Holds one state snapshot as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * The generated serializer reads the constructor. Fields defaulting to null may be absent and
 * decode as null. Input missing any field without a default fails to decode.
 */
@Serializable
data class LinkBoardState(
    val busy: String,
    val busyFeatures: List<LinkFeature>,
    val cameras: List<LinkCamera>,
    val codec: LinkCodec? = null,
    val diag: List<LinkDiagnosticEntry>? = null,
    val features: List<LinkFeatureEntry>? = null,
    val featuresListed: Boolean,
    val firmware: LinkFirmware,
    val hostStreaming: Boolean,
    val job: LinkUpdateJob? = null,
    val join: LinkJoin,
    val lightOn: Boolean? = null,
    val linkVersion: String,
    val log: String,
    val name: String? = null,
    val networks: List<LinkWifiNetwork>? = null,
    val readiness: LinkReadiness? = null,
    val speedtest: LinkSpeedtest,
    val status: LinkBoardStatus? = null,
    val update: LinkUpdate,
)
