package com.obveno.vision

/** Everything needed to open a [LensBoard]. */
data class LensOptions(
    val board: BoardOptions,
    val model: Model,
)
