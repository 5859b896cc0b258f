/*
 * Serializable bundle of diagnostic entries, a report string and an integer signal reading.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkActivityFacts(
    val diagnostics: List<LinkDiagnosticEntry>,
    val report: String,
    val signalDbm: Int,
)
