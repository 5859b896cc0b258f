/*
 * Holds a serializable board health report: three required lists of checks and two temperatures
 * that default to null when absent.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkBoardHealth(
    val cpuTempC: Int? = null,
    val diagnostics: List<LinkHealthCheck>,
    val identity: List<LinkHealthCheck>,
    val interfaces: List<LinkHealthCheck>,
    val wifiTempC: Int? = null,
)
