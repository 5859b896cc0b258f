package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.start
import com.obveno.vision.stop

/** Flips the pipeline between running and stopped. */
internal suspend fun VantageBoard.toggleRunning(currentlyRunning: Boolean) {
    // Direction comes from the caller's flag, not from the board's own state.
    if (currentlyRunning) stop() else start()
}
