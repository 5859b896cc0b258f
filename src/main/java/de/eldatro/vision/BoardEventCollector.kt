package de.eldatro.vision

import com.obveno.vision.BoardEvent

import kotlinx.coroutines.flow.FlowCollector

/** Routes [BoardEvent]s: turn changes to the session's callback, notices to its last notice. */
internal class BoardEventCollector(private val session: VisionSession) : FlowCollector<BoardEvent> {
    override suspend fun emit(event: BoardEvent) {
        // Turn changes are dropped while no callback is set, and each notice overwrites the last.
        when (event) {
            is BoardEvent.TurnChanged -> session.onTurnChanged?.invoke(event.event, event.turn)
            is BoardEvent.NoticeGiven -> session.lastNotice = event.notice.text
        }
    }
}
