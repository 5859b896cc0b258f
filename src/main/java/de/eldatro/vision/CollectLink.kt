/*
 * Suspends while copying each link value, null included, into the session.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard

internal suspend fun collectLink(board: VantageBoard, session: VisionSession) {
    board.link.collect(LinkCollector(session))
}
