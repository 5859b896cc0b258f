package de.eldatro.vision

import com.obveno.vision.protocol.VantagePipelineState

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the board's pipeline state into the session. */
internal class PipelineStateCollector(private val session: VisionSession) :
    FlowCollector<VantagePipelineState> {
    /**
     * Each emission replaces the stored pipeline state; earlier values are not kept.
     */
    override suspend fun emit(value: VantagePipelineState) {
        session.pipelineState = value
    }
}
