/*
 * Holds one serializable snapshot of current readings such as CPU, memory, temperatures, signal
 * and upload rate, most paired with a LinkHealthLevel.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * When decoding, every level field and signalDbm must be present or decoding fails, while the
 * defaulted numeric readings may be absent and become null.
 */
@Serializable
data class LinkActivityNow(
    val cams: Int? = null,
    val camsLevel: LinkHealthLevel,

    val cpuLevel: LinkHealthLevel,
    val cpuPct: Int? = null,

    val cpuTempC: Int? = null,
    val cpuTempLevel: LinkHealthLevel,

    val linkCpuPct: Int? = null,
    val linkMemMb: Double? = null,

    val load: Double? = null,
    val memFreeMb: Int? = null,
    val memLevel: LinkHealthLevel,

    val signalDbm: Int,
    val signalLevel: LinkHealthLevel,

    val upMbps: Double? = null,

    val wifiTempC: Int? = null,
    val wifiTempLevel: LinkHealthLevel
)
