/*
 * Asks the board to calibrate; any failure reaches the caller.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.calibrate

internal suspend fun requestCalibrate(board: VantageBoard) {
    board.calibrate()
}
