/*
 * Checks that X01MatchStateCodec round-trips a PersistedMatchSnapshot to an equal value.
 */
package de.eldatro.domain.x01

import de.eldatro.domain.league.ActiveLeagueMatch
import org.junit.Assert.assertEquals
import org.junit.Test

class X01MatchStateCodecTest {
    @Test
    fun `a snapshot survives encoding and decoding`() {
        var s = X01Engine.createNewMatch(X01Config(baseScore = 40, bullOutBeforeMatch = true, maxRounds = null))
        // The state holds a resolved match-start bull-out, a won leg, a pending bull-out with a
        // float pair, nulls and a text value, and a map keyed by pairs. Each of these must survive
        // encode and decode.
        s = X01Engine.resolveBullOut(s, 1)
        s = X01Engine.submitTurnScore(s, 40, 1, listOf(DartSegment(20, 2)))
        s = s.copy(
            activeBullOut = BullOutState(BullOutReason.RoundLimitReached, 1, 2, BullOutHit.Outside, null, 0.25f to -0.5f, null, "5"),
            bullOutLegWinners = mapOf((0 to 0) to 1),
        )
        val snapshot = PersistedMatchSnapshot(true, s, ActiveLeagueMatch("m1", "t1", "Cup", 3, "a", "b", "Ann", "Bob"))
        assertEquals(snapshot, X01MatchStateCodec.decode(X01MatchStateCodec.encode(snapshot)))
    }
}
