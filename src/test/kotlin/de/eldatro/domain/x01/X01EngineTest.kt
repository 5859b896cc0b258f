/*
 * Unit tests that drive X01Engine through whole visits and check remaining scores, busts,
 * checkouts, opening rules, leg, set and match counting, the round-limit bull-out and undo. Each
 * test builds a fresh state with createNewMatch and passes each returned state into the next call.
 */
package de.eldatro.domain.x01

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class X01EngineTest {
    private fun d(sector: Int, multiplier: Int = 1) = DartSegment(sector, multiplier)
    private fun match(config: X01Config = X01Config()) = X01Engine.createNewMatch(config)
    /**
     * A typed visit counts as three darts when no darts are given; otherwise the dart count is the
     * number of darts passed.
     */
    private fun X01MatchState.submit(score: Int, vararg darts: DartSegment) =
        X01Engine.submitTurnScore(this, score, if (darts.isEmpty()) 3 else darts.size, darts.toList())

    @Test
    fun `a turn is deducted and the other player throws next`() {
        // The default match starts at 501, so 501 - 100 = 401 for player 0, and player 1 throws
        // next.
        val s = match().submit(100)
        assertEquals(401, s.remainingScore(0))
        assertEquals(1, s.activePlayer)
    }

    @Test
    fun `overshooting or leaving 1 in double out is a bust that keeps the score`() {
        // From base 40, 45 overshoots and 39 would leave 1, which the default out mode cannot
        // finish. Both visits are busts that keep 40 and still pass the turn.
        for (score in listOf(45, 39)) {
            val s = match(X01Config(baseScore = 40)).submit(score)
            assertTrue(s.allThrows.single().isBust)
            assertEquals(40, s.remainingScore(0))
            assertEquals(1, s.activePlayer)
        }
    }

    @Test
    fun `a bust carried as remaining plus one passes the turn, also when that is impossible or above 180`() {
        val tonEighty = listOf(d(20, 3), d(20, 3), d(20, 3))
        for (base in listOf(162, 180)) {
            val start = match(X01Config(baseScore = base))
            // Three treble 20s make 180. From 162 that overshoots, and from 180 the last dart is
            // no double, so the mapper reports base + 1 (163 or 181) instead of the sum. The
            // engine must book that as a bust even though it is no reachable score.
            val visit = VisionThrowMapper.evaluateVisitProgress(start, tonEighty)
            assertEquals(base + 1, visit.rawScoredPoints)
            val s = X01Engine.submitTurnScore(start, visit.rawScoredPoints, 3, visit.effectiveDarts)
            assertTrue(s.allThrows.single().isBust)
            assertEquals(base, s.remainingScore(0))
            assertEquals(1, s.activePlayer)
        }
    }

    @Test
    fun `the last dart must be a double in double out, a double or triple in master out, anything in straight out`() {
        // The leg starts at exactly the dart's points, so a one-dart visit checks out or busts
        // depending only on the out mode.
        fun finishes(out: OutMode, last: DartSegment) =
            match(X01Config(baseScore = last.points, outMode = out)).submit(last.points, last).allThrows.single().isCheckout
        assertTrue(finishes(OutMode.Double, d(20, 2)))
        assertFalse(finishes(OutMode.Double, d(20, 3)))
        assertTrue(finishes(OutMode.Master, d(20, 3)))
        assertFalse(finishes(OutMode.Master, d(20)))
        assertTrue(finishes(OutMode.Straight, d(20)))
    }

    @Test
    fun `double in opens only on a double, master in also on a triple`() {
        // Three single 20s never open a double-in leg, so the whole visit busts at 501. Opening
        // with D10 counts all 60, and a lone T20 opens master in.
        val closed = match(X01Config(inMode = InMode.Double)).submit(60, d(20), d(20), d(20))
        assertTrue(closed.allThrows.single().isBust)
        assertEquals(501, closed.remainingScore(0))
        assertEquals(441, match(X01Config(inMode = InMode.Double)).submit(60, d(10, 2), d(20), d(20)).remainingScore(0))
        assertEquals(441, match(X01Config(inMode = InMode.Master)).submit(60, d(20, 3)).remainingScore(0))
    }

    private fun X01MatchState.winLeg(winner: Int): X01MatchState {
        // If the winner is not up, the other player first scores 0. The winner then takes out the
        // whole remainder with one D20, which fits only when the remainder is 40.
        val s = if (activePlayer == winner) this else submit(0)
        return s.submit(s.remainingScore(winner), d(20, 2))
    }

    @Test
    fun `legs win sets, sets win the match, and starters alternate`() {
        // With legs = 3 and sets = 3, each is won at two. maxRounds = null keeps the round limit
        // out of the way.
        var s = match(X01Config(baseScore = 40, legs = 3, sets = 3, maxRounds = null)).winLeg(0)
        assertEquals(listOf(1, 0), s.legsWonInCurrentSet)
        // The other player starts the next leg.
        assertEquals(1, s.legStartingPlayer)
        s = s.winLeg(0)
        // The second leg closes set 0, so the set index moves on and the per-set legs reset, while
        // totalLegsWon keeps both legs.
        assertEquals(1, s.currentSetIndex)
        assertEquals(listOf(1, 0), s.setsWon)
        assertEquals(listOf(0, 0), s.legsWonInCurrentSet)
        assertEquals(listOf(2, 0), s.totalLegsWon)
        s = s.winLeg(0).winLeg(0)
        assertEquals(0, s.matchWinner)
        // Once the match has a winner, submitting a score returns the very same instance.
        assertSame(s, X01Engine.submitTurnScore(s, 20))
    }

    @Test
    fun `correcting the legs of the current set keeps the legs of earlier sets in the total`() {
        val s = match(X01Config(baseScore = 40, legs = 3, sets = 3, maxRounds = null)).winLeg(0).winLeg(0).winLeg(0)
        // Set 0 went 2-0 and set 1 stands at 1-0. The last two arguments set the current set's
        // legs to 1-1, and the total adds them to the earlier 2-0, giving 3 and 1.
        val fixed = X01Engine.updateSetsAndLegs(s, 1, 0, 1, 1)
        assertEquals(listOf(1, 1), fixed.legsWonInCurrentSet)
        assertEquals(listOf(3, 1), fixed.totalLegsWon)
    }

    @Test
    fun `after 51 darts each the leg goes to a bull-out whose winner takes the leg`() {
        var s = match()
        // 33 zero visits leave player 0 at 17 visits and player 1 at 16. The 34th visit completes
        // 51 darts each and opens the bull-out.
        repeat(33) { s = s.submit(0) }
        assertNull(s.activeBullOut)
        s = s.submit(0)
        assertEquals(BullOutReason.RoundLimitReached, s.activeBullOut?.reason)
        // While the bull-out runs, a visit is ignored and the same state comes back.
        assertSame(s, s.submit(60))
        // The first dart is an outside hit at (0.5, 0), the second a Bull50. The leg goes to
        // player 1, so the Bull50 was player 1's.
        s = X01Engine.submitBullOutHit(s, BullOutHit.Outside, 0.5f to 0f)
        s = X01Engine.submitBullOutHit(s, BullOutHit.Bull50, 0f to 0f)
        assertNull(s.activeBullOut)
        assertEquals(listOf(0, 1), s.totalLegsWon)
    }

    @Test
    fun `undo drops the last turn, replays a carried bust, and reopens a won leg`() {
        val bust = match(X01Config(baseScore = 162)).submit(163)
        // A bust at 162 is carried as 163, then player 1 scores 100. Undoing the 100 must give a
        // state equal to the one after the bust, so the 163 is judged a bust again.
        assertEquals(bust, X01Engine.undoLastThrow(bust.submit(100)))
        val start = match(X01Config(baseScore = 40))
        // Undoing a checkout restores the start state: remaining score, legs won and active
        // player.
        assertEquals(start, X01Engine.undoLastThrow(start.submit(40, d(20, 2))))
    }
}
