/*
 * Unit tests of the X01 rules off the main path: bull-out tie-breaks, undo around bull-outs, edits
 * that re-judge later visits, bogey numbers and typed-score checks, and per-dart visits through
 * VisionThrowMapper. States are built with X01Engine and passed forward call by call.
 */
package de.eldatro.domain.x01

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rule branches the X01 jobs rest on that X01EngineTest and X01CheckoutsTest leave out. */
class X01RuleBranchesTest {
    private fun d(sector: Int, multiplier: Int = 1) = DartSegment(sector, multiplier)

    @Test
    fun `a bull-out tie replays with the order swapped, two outside darts wait for the tie-break, distance decides`() {
        var s = X01Engine.createNewMatch(X01Config(bullOutBeforeMatch = true))
        // Once the first bull-out dart is in, swapping the first thrower is refused and the same
        // state comes back.
        s = X01Engine.submitBullOutHit(s, BullOutHit.SingleBull25)
        assertSame(s, X01Engine.swapBullOutFirstThrower(s))
        // Two single bulls tie, so round 2 starts and player 1 now throws first.
        s = X01Engine.submitBullOutHit(s, BullOutHit.SingleBull25)
        assertEquals(2, s.activeBullOut!!.tieBreakRound)
        assertEquals(1, s.activeBullOut!!.activeThrower)
        // Two outside darts without positions cannot be compared, so the bull-out waits for
        // advanceBullOutTieBreak.
        s = X01Engine.submitBullOutHit(X01Engine.submitBullOutHit(s, BullOutHit.Outside), BullOutHit.Outside)
        assertTrue(s.activeBullOut!!.isBothOutsideTiePending)
        s = X01Engine.advanceBullOutTieBreak(s)
        // The two outside darts land at distances 0.5 and 0.3. Player 1 ends up starting the leg,
        // so the nearer second dart was player 1's and the nearer dart wins.
        s = X01Engine.submitBullOutHit(s, BullOutHit.Outside, 0.5f to 0f)
        s = X01Engine.submitBullOutHit(s, BullOutHit.Outside, 0f to 0.3f)
        assertNull(s.activeBullOut)
        assertEquals(1, s.legStartingPlayer)
    }

    @Test
    fun `undo reopens the match-start bull-out, and at the round-limit bull-out takes back the last visit`() {
        val start = X01Engine.createNewMatch(X01Config(bullOutBeforeMatch = true))
        // Undoing the match-start bull-out result brings back the bull-out as it was when the
        // match was created.
        assertEquals(start.activeBullOut, X01Engine.undoLastThrow(X01Engine.resolveBullOut(start, 1)).activeBullOut)
        var s = X01Engine.createNewMatch(X01Config(maxRounds = 1))
        // With maxRounds = 1, one visit each (60 and 45) reaches the limit and opens the bull-out.
        s = X01Engine.submitTurnScore(X01Engine.submitTurnScore(s, 60), 45)
        assertEquals(BullOutReason.RoundLimitReached, s.activeBullOut?.reason)
        // Undo drops both the bull-out and player 1's 45. Player 1 is up again, and player 0 keeps
        // 501 - 60 = 441.
        s = X01Engine.undoLastThrow(s)
        assertNull(s.activeBullOut)
        assertEquals(1, s.activePlayer)
        assertEquals(441, s.remainingScore(0))
    }

    @Test
    fun `editing a visit judges the later visits again`() {
        var s = X01Engine.createNewMatch(X01Config(baseScore = 100, maxRounds = null))
        // From base 100, player 0 scores 60 (40 left) and player 1 scores 0. Player 0 then checks
        // out 40 with D20.
        s = X01Engine.submitTurnScore(X01Engine.submitTurnScore(s, 60), 0)
        s = X01Engine.submitTurnScore(s, 40, 1, listOf(d(20, 2)))
        assertEquals(listOf(1, 0), s.totalLegsWon)
        // Editing the 60 to 80 leaves 20, so the later 40 overshoots. It becomes a bust, no leg is
        // won, and 20 remains.
        s = X01Engine.editThrow(s, s.allThrows.first().id, 80)
        assertEquals(listOf(0, 0), s.totalLegsWon)
        assertTrue(s.allThrows.last().isBust)
        assertEquals(20, s.remainingScore(0))
    }

    @Test
    fun `an edit judges a later per-dart bust again from its darts and keeps the visits with their players`() {
        // Sends the darts through the mapper and submits its raw points with its effective darts,
        // the way a per-dart visit is booked.
        fun perDart(s: X01MatchState, vararg darts: DartSegment): X01MatchState {
            val visit = VisionThrowMapper.evaluateVisitProgress(s, darts.toList())
            return X01Engine.submitTurnScore(s, visit.rawScoredPoints, darts.size, visit.effectiveDarts)
        }
        // Typed visits alternate between the players from a default 501 start.
        fun typed(vararg scores: Int) = scores.fold(X01Engine.createNewMatch(X01Config())) { s, score -> X01Engine.submitTurnScore(s, score) }
        val t20 = d(20, 3)
        // Player 0 reaches 501 - 100 - 121 - 100 = 180, then busts three T20 because the last dart
        // is no double; the bust is carried as 181. Player 1 then scores 180, leaving 321.
        var s = perDart(perDart(typed(100, 0, 121, 0, 100, 0), t20, t20, t20), t20, t20, t20)
        // With 101 in place of 121, player 0 stands at 200 before the T20 visit. Judged from its
        // darts, that visit now scores 180 and leaves 20, where the carried 181 would have left
        // 19.
        s = X01Engine.editThrow(s, s.allThrows[2].id, 101)
        assertEquals(listOf(20, 321), listOf(s.remainingScore(0), s.remainingScore(1)))
        // The edit keeps the players strictly alternating across all eight visits.
        assertEquals(listOf(0, 1, 0, 1, 0, 1, 0, 1), s.allThrows.map { it.playerIndex })
        // Player 0 stands at 501 - 180 - 180 - 99 = 42 and busts a single T20. Player 1 then
        // scores 0.
        s = X01Engine.submitTurnScore(perDart(typed(180, 0, 180, 0, 99, 0), t20), 0)
        // Changing 99 to 59 puts player 0 at 82, so the T20 now counts: 60 scored, 22 left. Player
        // 0 is up after the eighth visit.
        s = X01Engine.editThrow(s, s.allThrows[4].id, 59)
        assertEquals(listOf(60, 22), s.allThrows[6].let { listOf(it.scored, it.remainingAfter) })
        assertEquals(0, s.activePlayer)
    }

    @Test
    fun `bogey numbers and typed visits follow the out mode and the in mode`() {
        // 159 has no three-dart finish ending on a double, but it does have one when a treble may
        // end the leg.
        assertTrue(X01Checkouts.isBogeyNumber(159, OutMode.Double))
        assertFalse(X01Checkouts.isBogeyNumber(159, OutMode.Master))
        assertNull(X01Checkouts.getCheckoutSuggestion(159, OutMode.Double))
        // A typed score that takes the remainder to zero must be finishable in the out mode. 39
        // from 40 leaves 1, which straight out accepts and double out refuses.
        assertFalse(X01Checkouts.isValidTurnScoreInput(159, 159, OutMode.Double))
        assertTrue(X01Checkouts.isValidTurnScoreInput(159, 159, OutMode.Master))
        assertFalse(X01Checkouts.isValidTurnScoreInput(39, 40, OutMode.Double))
        assertTrue(X01Checkouts.isValidTurnScoreInput(39, 40, OutMode.Straight))
        // Under double in, the same 171 from 501 is refused before the player has opened and
        // accepted afterwards.
        assertFalse(X01Checkouts.isValidTurnScoreInput(171, 501, OutMode.Double, InMode.Double, hasOpenedIn = false))
        assertTrue(X01Checkouts.isValidTurnScoreInput(171, 501, OutMode.Double, InMode.Double, hasOpenedIn = true))
    }

    @Test
    fun `a per-dart visit ends at a checkout, and darts before a double in count nothing`() {
        val out = VisionThrowMapper.evaluateVisitProgress(X01Engine.createNewMatch(X01Config(baseScore = 40)), listOf(d(20, 2)))
        // A D20 from 40 ends the visit after a single dart.
        assertTrue(out.isCheckout && out.isVisitComplete)
        val opening = X01Engine.createNewMatch(X01Config(inMode = InMode.Double))
        // The single 20 before the opening D10 becomes a zero dart, so only 20 + 5 = 25 counts.
        val visit = VisionThrowMapper.evaluateVisitProgress(opening, listOf(d(20), d(10, 2), d(5)))
        assertEquals(25, visit.scoredPoints)
        assertEquals(listOf(d(0), d(10, 2), d(5)), visit.effectiveDarts)
    }
}
