/*
 * Asks the board to reset; any failure reaches the caller.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.reset

internal suspend fun requestReset(board: VantageBoard) {
    board.reset()
}
