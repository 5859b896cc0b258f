package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * One system-activity sample the Link reports.
 *
 * Every field is optional except [uptimeS], which must always be present.
 */
@Serializable
data class LinkActivitySample(
    val cams: Int? = null,
    val cpuPct: Int? = null,
    val cpuTempC: Int? = null,
    val downMbps: Double? = null,
    val linkCpuPct: Int? = null,
    val linkMemMb: Double? = null,
    val load: Double? = null,
    val memFreeMb: Int? = null,
    val upMbps: Double? = null,
    val uptimeS: Int,
    val wifiTempC: Int? = null,
)
