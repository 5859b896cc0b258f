package com.obveno.vision

/**
 * The board's state parts, each with the type string that names it.
 */
internal enum class Part(val type: String) {
    /**
     * Values must stay distinct, because of() returns only the first entry whose type matches; an
     * unknown string gives null.
     */
    BoardState("boardState"),
    CamControls("camControls"),
    CamerasReleased("camerasReleased"),
    Devices("devices"),
    LensConfig("lensConfig"),
    LensState("lensState"),
    Link("link"),
    Notice("notice"),
    State("state"),
    User("user"),
    VantageConfig("vantageConfig"),
    VantageState("vantageState");

    companion object {
        fun of(type: String): Part? = entries.find { it.type == type }
    }
}
