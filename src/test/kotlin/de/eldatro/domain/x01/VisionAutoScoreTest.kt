/*
 * Drives VisionTurnReconciler with vision turns and detection events and checks the action it
 * returns. It covers how detected throws become the live visit and how VisionThrowMapper scores
 * that visit. It also covers how takeout and reset act on pending darts, and what is recorded
 * during a bull-out.
 */
package de.eldatro.domain.x01

import com.obveno.vision.protocol.Bed
import com.obveno.vision.protocol.BoardStatus
import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.Throw
import com.obveno.vision.protocol.Turn
import org.junit.Assert.assertEquals
import org.junit.Test

class VisionAutoScoreTest {
    private val t20 = Throw(Bed.Triple, false, 0.0, 0.6, false, "auto", 3, 60, "T20", 20)
    /**
     * Same throw as t20, only marked as a bouncer.
     */
    private val bouncer = t20.copy(bouncer = true)
    private fun turn(vararg throws: Throw) = Turn(true, DetectionEvent.ThrowDetected, true, BoardStatus.Throw, throws.toList())
    private val state = X01Engine.createNewMatch(X01Config())

    private fun reconcile(s: X01MatchState, event: DetectionEvent, turn: Turn, pending: List<DartSegment>, committed: Boolean) =
        VisionTurnReconciler.reconcile(s, event, turn, pending, committed)

    @Test
    fun `detected throws become the live visit, a bouncer as a miss`() {
        val action = reconcile(state, DetectionEvent.ThrowDetected, turn(t20, bouncer, t20), emptyList(), false)
        val darts = (action as VisionAutoScoreAction.UpdateLiveVisit).darts
        // Each T20 maps to segment 20 with multiplier 3, and the bouncer maps to segment 0 with
        // multiplier 1, a miss.
        assertEquals(listOf(DartSegment(20, 3), DartSegment(0, 1), DartSegment(20, 3)), darts)
        val visit = VisionThrowMapper.evaluateVisitProgress(state, darts)
        // Scored points are 60 + 0 + 60 = 120, and the three darts close the visit.
        assertEquals(120, visit.scoredPoints)
        assertEquals(381, visit.remainingAfter)
        assertEquals(true, visit.isVisitComplete)
    }

    @Test
    fun `takeout commits pending darts once, reset clears them`() {
        val pending = listOf(DartSegment(20, 3))
        // A takeout commits pending darts only while they are uncommitted; once committed, both a
        // takeout and further throws are ignored. A manual reset clears darts that are not yet
        // committed.
        assertEquals(VisionAutoScoreAction.CommitPendingVisitOnTakeout, reconcile(state, DetectionEvent.TakeoutFinished, turn(t20), pending, false))
        assertEquals(VisionAutoScoreAction.Ignore, reconcile(state, DetectionEvent.TakeoutFinished, turn(t20), pending, true))
        assertEquals(VisionAutoScoreAction.Ignore, reconcile(state, DetectionEvent.ThrowDetected, turn(t20, t20), pending, true))
        assertEquals(VisionAutoScoreAction.ClearUncommittedVisitOnReset, reconcile(state, DetectionEvent.ManualReset, turn(t20), pending, false))
    }

    @Test
    fun `during a bull-out the newest dart is recorded with its count and position`() {
        val bullOut = X01Engine.createNewMatch(X01Config(bullOutBeforeMatch = true))
        val bull = Throw(Bed.BedDouble, false, 0.01, -0.02, false, "auto", 2, 50, "D25", 25)
        assertEquals(
            VisionAutoScoreAction.RecordBullOutDart(BullOutHit.Bull50, 2, 0.01f to -0.02f, "D25"),
            reconcile(bullOut, DetectionEvent.ThrowDetected, turn(t20, bull), emptyList(), false),
        )
        // A takeout during the bull-out yields no action.
        assertEquals(VisionAutoScoreAction.Ignore, reconcile(bullOut, DetectionEvent.TakeoutFinished, turn(bull), emptyList(), false))
    }
}
