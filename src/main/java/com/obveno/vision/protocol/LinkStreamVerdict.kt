package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Verdict about the link's stream. */
@Serializable
data class LinkStreamVerdict(
    val level: LinkStreamLevel,
    val minFps: Int,
    val problem: LinkStreamProblem
)
