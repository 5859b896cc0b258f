/*
 * Turns one vision detection event into exactly one VisionAutoScoreAction and leaves applying that
 * action to the caller. It keeps no state of its own. The caller supplies the match state, the
 * current turn, the pending darts and flags, and the branches are checked from the highest
 * precedence down. Those branches are a finished match, a won leg, an active bull-out, and finally
 * normal visit scoring.
 */
package de.eldatro.domain.x01

import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.Turn

/** Steuert, wann Vision-Events live angewendet oder abgeschlossen werden. */
object VisionTurnReconciler {
    /**
     * The first branch that matches returns. A match with a winner therefore ignores every event,
     * including takeouts.
     */
    fun reconcile(
        state: X01MatchState,
        event: DetectionEvent,
        turn: Turn,
        currentSingleDarts: List<DartSegment>,
        turnCommittedForCurrentBoardVisit: Boolean,
        lastProcessedBullThrowCount: Int = 0,
        manualOverrides: Map<Int, DartSegment> = emptyMap(),
    ): VisionAutoScoreAction {
        if (state.matchWinner != null) return VisionAutoScoreAction.Ignore

        // Between legs only a finished takeout moves play to the next leg; throws and resets in
        // that pause are dropped.
        if (state.legWinner != null) {
            return when (event) {
                DetectionEvent.TakeoutFinished -> VisionAutoScoreAction.AdvanceNextLegOnTakeout
                else -> VisionAutoScoreAction.Ignore
            }
        }

        // The return inside this let leaves reconcile itself, so visit scoring below is never
        // reached while a bull-out is active.
        state.activeBullOut?.let { bullOutState ->
            return when (event) {
                DetectionEvent.ThrowDetected -> {
                    // The count check stops a throw from being recorded twice. With
                    // lastProcessedBullThrowCount 2 and two throws the event is ignored, while a
                    // third throw passes.
                    if (turn.throws.size > lastProcessedBullThrowCount &&
                        bullOutState.activeThrower != null
                    ) {
                        // Only the newest throw is recorded; throwCount is its 1-based position, so
                        // a third throw gives 3.
                        val newestRaw = turn.throws.last()
                        val newestDart = VisionThrowMapper.toDartThrow(newestRaw)
                        // Bouncer und fehlgeschlagene Erkennungen liefern keine Koordinaten
                        val coords = if (!newestRaw.bouncer && !newestRaw.failed) {
                            newestRaw.coordsX.toFloat() to newestRaw.coordsY.toFloat()
                        } else {
                            null
                        }
                        // A blank or whitespace-only segment name falls back to the mapped dart's
                        // label.
                        val segmentLabel = newestRaw.segmentName.trim().takeIf { it.isNotEmpty() }
                            ?: newestDart.label
                        VisionAutoScoreAction.RecordBullOutDart(
                            hit = VisionThrowMapper.toBullOutHit(newestDart),
                            throwCount = turn.throws.size,
                            coords,
                            segmentLabel,
                        )
                    } else {
                        VisionAutoScoreAction.Ignore
                    }
                }
                DetectionEvent.TakeoutFinished -> {
                    // A takeout before the bull-out round is complete is ignored, so the round is
                    // not finalized early.
                    if (bullOutState.isRoundComplete) {
                        VisionAutoScoreAction.FinalizeBullOutRoundOnTakeout
                    } else {
                        VisionAutoScoreAction.Ignore
                    }
                }
                else -> VisionAutoScoreAction.Ignore
            }
        }

        return when (event) {
            DetectionEvent.ThrowDetected -> {
                // Once this board visit is committed, further throw events cannot change it until
                // the next visit.
                if (turnCommittedForCurrentBoardVisit) {
                    VisionAutoScoreAction.Ignore
                } else {
                    // Each event rebuilds the whole merged dart list from all detected throws plus
                    // manual overrides, not only the newest throw.
                    val mappedDarts = VisionThrowMapper.mergeTurnThrows(turn.throws, manualOverrides)
                    if (mappedDarts.isEmpty()) {
                        VisionAutoScoreAction.Ignore
                    } else {
                        VisionAutoScoreAction.UpdateLiveVisit(mappedDarts, false)
                    }
                }
            }
            DetectionEvent.TakeoutFinished -> {
                // A takeout with no pending darts, or after the visit was already committed,
                // triggers nothing.
                if (!turnCommittedForCurrentBoardVisit && currentSingleDarts.isNotEmpty()) {
                    VisionAutoScoreAction.CommitPendingVisitOnTakeout
                } else {
                    VisionAutoScoreAction.Ignore
                }
            }
            DetectionEvent.ManualReset -> {
                // A reset only discards darts that are not yet committed; a committed visit is
                // left as it is.
                if (!turnCommittedForCurrentBoardVisit && currentSingleDarts.isNotEmpty()) {
                    VisionAutoScoreAction.ClearUncommittedVisitOnReset
                } else {
                    VisionAutoScoreAction.Ignore
                }
            }
            else -> VisionAutoScoreAction.Ignore
        }
    }
}
