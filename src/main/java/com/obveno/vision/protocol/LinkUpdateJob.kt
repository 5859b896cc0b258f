/*
 * Serializable snapshot of one update job, pairing its stage and result with an id, a percent and
 * from and to strings.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LinkUpdateJob(
    val from: String,
    val id: Long,
    val percent: Int,
    val result: LinkUpdateJobResult,
    val stage: LinkUpdateJobStage,
    val to: String,
)
