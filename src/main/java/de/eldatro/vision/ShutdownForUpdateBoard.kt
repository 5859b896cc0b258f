package de.eldatro.vision

import com.obveno.vision.Board
import com.obveno.vision.VantageBoard
import com.obveno.vision.stop

/**
 * Stops and closes the board, then marks the runtime as backgrounded. Failures of each step are
 * swallowed; the result of the last step is returned.
 */
internal suspend fun shutdownBoardForUpdate(board: VantageBoard?): Result<Unit> {
    // Stop runs before close, and a failed stop still lets close and the background step run.
    runCatching { if (board != null) board.stop() }
    runCatching { board?.close() }
    // Only touch the runtime's background state when the runtime is installed.
    return runCatching {
        if (VisionSession.runtimeInstalled) Board.setBackgrounded(true)
    }
}
