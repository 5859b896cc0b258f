/*
 * Asks the board to stop; any failure reaches the caller.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.stop

internal suspend fun requestStop(board: VantageBoard) {
    board.stop()
}
