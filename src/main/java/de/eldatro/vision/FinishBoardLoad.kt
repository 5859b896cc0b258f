/*
 * Stores the created board on the session, attaches its collectors, and calls startPreviewPolling
 * only when a preview job is already set, then returns the same board.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard

internal fun finishBoardLoad(session: VisionSession, created: VantageBoard): VantageBoard {
    session.board = created
    session.attachBoardCollectors(created)
    if (session.previewJob != null) {
        session.startPreviewPolling()
    }
    return created
}
