/*
 * Asks the board to start; any failure reaches the caller.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.start

internal suspend fun requestStart(board: VantageBoard) {
    board.start()
}
