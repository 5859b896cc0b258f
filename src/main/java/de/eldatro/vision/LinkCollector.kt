package de.eldatro.vision

import com.obveno.vision.protocol.Link

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the board's link into the session. */
internal class LinkCollector(private val session: VisionSession) : FlowCollector<Link?> {
    /**
     * The stored link is replaced by each new emission.
     */
    override suspend fun emit(value: Link?) {
        session.link = value
    }
}
