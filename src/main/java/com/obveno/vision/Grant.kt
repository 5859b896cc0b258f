package com.obveno.vision

/** The entitlement grants, each a single bit. */
enum class Grant(internal val bit: Int) {
    /**
     * Bit 0 is unassigned; each grant has its own bit, so grants combine into one Int mask.
     */
    FourCam(1 shl 1),

    LinkServer(1 shl 2),
}
