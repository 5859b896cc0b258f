package com.obveno.vision

/**
 * The kind of board to drive.
 */
enum class BoardKind (
    internal val value: Int) {

    /** The Lens pipeline. */
    LENS(0),
    /** The Vantage pipeline. */
    VANTAGE(1)
}
