/*
 * Checks X01Checkouts: the fewest darts that can finish a score under each out mode, and the
 * suggested finishing paths limited by darts in hand. It also checks that a quick checkout is
 * refused when too few darts are claimed, and that the live display offers a finish for the darts
 * left in a visit.
 */
package de.eldatro.domain.x01

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class X01CheckoutsTest {
    /**
     * A null result means no finish exists for that score and out mode.
     */
    private fun min(score: Int, out: OutMode) = X01Checkouts.minimumFinishDarts(score, out)

    @Test
    fun `minimum darts follow the out mode`() {
        assertEquals(1, min(50, OutMode.Double))
        // 110 is T20 then D25 under double out, and 169 has no finish at all.
        assertEquals(2, min(110, OutMode.Double))
        assertEquals(3, min(99, OutMode.Double))
        assertNull(min(169, OutMode.Double))
        assertEquals(1, min(60, OutMode.Master))
        assertEquals(2, min(120, OutMode.Master))
        assertEquals(1, min(19, OutMode.Straight))
    }

    @Test
    fun `scores with no two-dart finish need three darts in master and straight out`() {
        for (out in listOf(OutMode.Master, OutMode.Straight)) {
            // Under master and straight out, 103, 106 and 109 cannot be finished with two darts.
            for (score in listOf(103, 106, 109)) assertEquals(3, min(score, out))
        }
        val at103 = X01Engine.createNewMatch(X01Config(baseScore = 103, outMode = OutMode.Master))
        // Claiming a two-dart checkout at 103 returns the state unchanged, so the claim is
        // rejected.
        assertEquals(at103, X01Engine.submitQuickCheckout(at103, 2))
    }

    @Test
    fun `suggestions fit the darts still in hand`() {
        assertEquals("T20 T20 D25", X01Checkouts.getCheckoutSuggestion(170, OutMode.Double)?.primaryPath)
        // With two darts, 101 is T17 (51) plus D25 (50). 99 needs three darts under double out, so
        // no suggestion is given for two.
        assertEquals("T17 D25", X01Checkouts.getCheckoutSuggestionForDartsInHand(101, OutMode.Double, 2)?.primaryPath)
        assertNull(X01Checkouts.getCheckoutSuggestionForDartsInHand(99, OutMode.Double, 2))
        assertEquals("T20", X01Checkouts.getCheckoutSuggestionForDartsInHand(60, OutMode.Master, 1)?.primaryPath)
        assertEquals("T20 T20 T20", X01Checkouts.getCheckoutSuggestion(180, OutMode.Straight)?.primaryPath)
    }

    @Test
    fun `the live display suggests a finish for the darts left in the visit`() {
        val state = X01Engine.createNewMatch(X01Config(baseScore = 161))
        // 161 minus T20 leaves 101, and with two darts left the suggestion is T17 D25.
        val live = VisionThrowMapper.evaluateLiveScoreAndCheckout(state, listOf(DartSegment(20, 3)), deductLiveDarts = true, showCheckouts = true)
        assertEquals(101, live.p1Remaining)
        assertEquals("T17 D25", live.p1Checkout?.primaryPath)
    }
}
