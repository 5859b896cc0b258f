/*
 * Suspends while copying each emitted pipeline state into the session's pipeline state.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard

internal suspend fun collectPipelineState(board: VantageBoard, session: VisionSession) {
    board.pipelineState.collect(PipelineStateCollector(session))
}
