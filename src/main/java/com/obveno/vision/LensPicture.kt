package com.obveno.vision

/** A picture a lens board can return on demand. */
enum class LensPicture(internal val value: Int) {
    /** The live camera frame. */
    LIVE(1),

    /** The warped frame. */
    WARPED(2),
}
