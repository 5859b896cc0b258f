package com.obveno.vision

/** Render-able Vantage pictures for [VantageBoard.picture]; [value] is the code passed to the
 *  native side. */
public enum class VantagePicture(internal val value: Int) {
    /**
     * These codes go to the native side unchanged; renumbering selects different pictures.
     */
    LIVE(1), CAM(2), MOTION(3), DETECTION(4), MOVEMENT(5),
    THROW_BEFORE(6), THROW_AFTER(7),
}
