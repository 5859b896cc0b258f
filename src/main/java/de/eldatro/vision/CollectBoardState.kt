/*
 * Suspends while copying each emitted board state into the session's state.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard

internal suspend fun collectBoardState(board: VantageBoard, session: VisionSession) {
    board.state.collect(BoardStateCollector(session))
}
