/*
 * Opens a board with an empty camera source, passing over a failure of any step.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.setCameraSource
import com.obveno.vision.stop

internal suspend fun openIdleBoardBody(session: VisionSession, board: VantageBoard) {
    runCatching { session.applyLensCorrectionToBoard(board, session.lensCorrectionEnabled) }
    runCatching { board.setCameraSource("") }
    runCatching { board.open() }
    // The stop command is sent only when the source mode is Off; any other mode leaves the opened
    // board unstopped.
    if (session.sourceMode != VisionSourceMode.Off) {
        return
    }

    runCatching { board.stop() }
}
