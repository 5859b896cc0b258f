package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/**
 * Факты о плате.
 *
 * - [camCount] — сколько камер.
 * - [diagnostics] — записи диагностики ([LinkDiagnosticEntry]).
 * - [interfaces] — сетевые интерфейсы хоста.
 * - [serial] — серийник устройства.
 */
@Serializable
data class LinkBoardFacts(
    val camCount: Int,
    val diagnostics: List<LinkDiagnosticEntry>,
    val interfaces: List<LinkNetworkInterface>,
    val serial: String,
)
