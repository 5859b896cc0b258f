package de.eldatro.vision

import com.obveno.vision.protocol.BoardState

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors each [BoardState] into the session's state. */
internal class BoardStateCollector(private val session: VisionSession) : FlowCollector<BoardState> {
    /**
     * Each value overwrites the previous one, so only the latest state is kept.
     */
    override suspend fun emit(value: BoardState) {
        session.state = value
    }
}
