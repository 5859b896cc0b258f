package com.obveno.vision.protocol

import kotlinx.serialization.Serializable

/** Framing state of a lens: angle, detected board ellipse, fill and framing. */
@Serializable
data class LensFramingState(
    val angle: Double,
    val ellipse: BoardEllipse,
    val fill: Double,
    val framing: LensFraming,
)
