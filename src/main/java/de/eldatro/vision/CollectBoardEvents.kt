/*
 * Suspends while passing each board event to a collector that updates the session.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard

internal suspend fun collectBoardEvents(board: VantageBoard, session: VisionSession) {
    board.events.collect(BoardEventCollector(session))
}
