/*
 * Converts dart results reported by a vision system into DartSegment values and uses them to score
 * X01 visits, preview live scores and pick the announcement for a visit. Raw Throw objects go
 * through toDartThrow, which trusts the segment number and multiplier first and falls back to
 * parsing the segment name. The resulting darts feed evaluateVisitProgress, the one place that
 * applies in-mode, out-mode, bust and checkout rules. The live-score and callout functions rely on
 * it rather than repeating those rules. Nothing here changes the X01MatchState passed in; every
 * result is derived from the state and the darts given.
 */
package de.eldatro.domain.x01

import com.obveno.vision.protocol.Bed
import com.obveno.vision.protocol.Throw
import kotlin.math.hypot

/**
 * Keeps no mutable state, so each function's result depends only on its arguments.
 */
object VisionThrowMapper {
    /**
     * bullDistanceMm scales by this radius, so its x and y are read as normalised board
     * coordinates where 1.0 is the outer edge of the double ring; (0.6, 0.8) has hypot 1.0 and
     * gives 170 mm.
     */
    const val DARTBOARD_DOUBLE_OUTER_RADIUS_MM = 170.0

    /**
     * Sector numbers in board order starting from 20; the list wraps, so suggestedCorrections sees
     * 5 and 1 as the neighbours of 20.
     */
    val DARTBOARD_RING = listOf(20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5)

    fun bullDistanceMm(x: Double, y: Double): Double = hypot(x, y) * DARTBOARD_DOUBLE_OUTER_RADIUS_MM
    fun bullDistanceMm(coords: Pair<Float, Float>): Double = bullDistanceMm(coords.first.toDouble(), coords.second.toDouble())

    fun toDartThrow(visionThrow: Throw): DartSegment {
        // Any one of these flags turns the throw into sector 0 with multiplier 1 before the
        // segment number or multiplier is read.
        if (visionThrow.bouncer || visionThrow.failed || visionThrow.bed == Bed.Outside || visionThrow.points <= 0) {
            return DartSegment(0, 1)
        }
        return fromSegmentAndMultiplier(visionThrow.segmentNumber, visionThrow.multiplier, visionThrow.segmentName)
    }

    /**
     * Parses text such as "T20", "D16", "7" or "SBULL"; any text that cannot be read as a board
     * segment yields sector 0 with multiplier 1 instead of throwing.
     */
    fun fromSegmentName(segmentName: String): DartSegment {
        val n = segmentName.trim().uppercase()
        // Any name starting with M is taken as a miss, not only "MISS".
        if (n.isEmpty() || n == "0" || n == "MISS" || n.startsWith("M")) return DartSegment(0, 1)

        // The bull names are matched whole before the prefix letter is read, and a bare "BULL"
        // counts as the 50-point double bull here.
        when (n) {
            "50", "D25", "BULL", "DBULL" -> return DartSegment(25, 2)
            "25", "S25", "SBULL" -> return DartSegment(25, 1)
        }

        // A leading T, D or S sets the multiplier and is stripped; with no prefix the whole text
        // must be the number, so "X5" fails toIntOrNull and becomes a miss.
        val mult = when (n.first()) {
            'T' -> 3
            'D' -> 2
            'S' -> 1
            else -> null
        }
        val numberPart = if (mult != null) n.substring(1).trim() else n
        val sector = numberPart.toIntOrNull() ?: return DartSegment(0, 1)

        // The bull has no treble, so "T25" is capped to (25, 2); "D21" is out of range and becomes
        // a miss.
        if (sector == 25) return DartSegment(25, (mult ?: 1).coerceIn(1, 2))
        if (sector !in 1..20) return DartSegment(0, 1)
        return DartSegment(sector, (mult ?: 1).coerceIn(1, 3))
    }

    /**
     * The numeric fields take priority and the name is only a fallback: (20, 4) is capped to (20,
     * 3), while (21, 1, "T20") fails the range checks and parses the name to (20, 3).
     */
    fun fromSegmentAndMultiplier(segmentNumber: Int, multiplier: Int, segmentName: String = ""): DartSegment {
        if (multiplier <= 0 || segmentNumber <= 0) return if (segmentName.isNotBlank()) fromSegmentName(segmentName) else DartSegment(0, 1)

        return when {
            segmentNumber == 25 -> DartSegment(25, multiplier.coerceIn(1, 2))
            segmentNumber in 1..20 -> DartSegment(segmentNumber, multiplier.coerceIn(1, 3))
            segmentName.isNotBlank() -> fromSegmentName(segmentName)
            else -> DartSegment(0, 1)
        }
    }

    /**
     * Scores at most the first three darts against the active player's remaining score; an empty
     * list returns an incomplete visit with the remaining score unchanged.
     */
    fun evaluateVisitProgress(state: X01MatchState, darts: List<DartSegment>): VisitProgress {
        val candidateThrows = darts.take(3)
        if (candidateThrows.isEmpty()) {
            return VisitProgress(
                emptyList(),
                emptyList(),
                0,
                remainingAfter = state.remainingScore(state.activePlayer),
                isCheckout = false,
                isBust = false,
                isVisitComplete = false,
            )
        }

        val player = state.activePlayer
        val remainingBefore = state.remainingScore(player)
        val inMode = state.config.inMode
        val outMode = state.config.outMode
        // A local copy, so a dart that opens the player counts for the rest of this visit without
        // touching the state.
        var openedIn = state.hasOpenedIn(player)

        val effectiveDarts = mutableListOf<DartSegment>()
        var scored = 0
        var isCheckout = false
        var isBust = false

        // Darts are scored one by one; the visit stops at the first checkout or bust.
        for (dart in candidateThrows) {
            // Before the player has opened, a dart that does not meet the in-mode is recorded as a
            // miss and scores nothing; with double-in, S20 then D10 gives effective darts [miss,
            // D10] and 20 scored.
            if (!openedIn) {
                val opensNow = when (inMode) {
                    InMode.Straight -> true
                    InMode.Double -> dart.isDouble
                    InMode.Master -> dart.isMaster
                }
                if (!opensNow) {
                    effectiveDarts.add(DartSegment(0, 1))
                    continue
                }
                openedIn = true
            }
            effectiveDarts.add(dart)
            scored += dart.points
            val remainingAfter = remainingBefore - scored

            // A checkout needs exactly zero left, a finish X01Checkouts judges possible from the
            // visit's starting score, and a final dart that fits the out-mode.
            val checkoutNow = remainingAfter == 0 && X01Checkouts.isFinishPossible(remainingBefore, outMode) && when (outMode) {
                OutMode.Double -> dart.isDouble
                OutMode.Master -> dart.isMaster
                OutMode.Straight -> dart.points > 0
            }

            // With a double-out on 40, S20 leaves 20, and a second S20 reaches zero without a
            // double, so it busts; leaving 1 also busts unless the out-mode is Straight.
            val bustNow = remainingAfter < 0 || ((remainingAfter == 1) && outMode != OutMode.Straight) || (remainingAfter == 0 && !checkoutNow)

            if (checkoutNow) {
                isCheckout = true
                break
            }
            if (bustNow) {
                isBust = true
                break
            }
        }

        // On a bust the visit scores 0 and the remaining score goes back to its start value.
        // rawScoredPoints is then one more than that value, so 40 remaining gives 41.
        return VisitProgress(
            darts = candidateThrows,
            effectiveDarts = effectiveDarts,
            scoredPoints = if (isBust) 0 else scored,
            rawScoredPoints = if (isBust) remainingBefore + 1 else scored,
            remainingAfter = if (isBust) remainingBefore else remainingBefore - scored,
            isCheckout = isCheckout,
            isBust = isBust,
            isVisitComplete = isCheckout || isBust || candidateThrows.size >= 3,
        )
    }

    /**
     * Builds a list of likely alternatives for a detected dart: other multipliers of the same
     * sector first, then its neighbours on the ring, then a miss.
     */
    fun suggestedCorrections(detected: DartSegment): List<DartSegment> {
        // A detected miss gets a fixed list of common targets rather than neighbours.
        if (detected.sector == 0) {
            return listOf(
                DartSegment(20, 1), DartSegment(20, 3),
                DartSegment(19, 1), DartSegment(19, 3),
                DartSegment(25, 1), DartSegment(25, 2),
            )
        }
        if (detected.sector == 25) {
            // For a bull the other bull ring is offered first, then a miss and two segments of 20.
            val otherBull = if (detected.multiplier == 2) DartSegment(25, 1) else DartSegment(25, 2)
            return listOf(otherBull, DartSegment(0, 1), DartSegment(20, 1), DartSegment(20, 3))
        }

        val s = detected.sector
        val m = detected.multiplier
        val idx = DARTBOARD_RING.indexOf(s)
        // Only a sector missing from the ring, such as 21, gets this single miss suggestion.
        if (idx < 0) return listOf(DartSegment(0, 1))

        // Adding the ring size before the modulo keeps the index non-negative when idx is 0.
        val left = DARTBOARD_RING[(idx - 1 + DARTBOARD_RING.size) % DARTBOARD_RING.size]
        val right = DARTBOARD_RING[(idx + 1) % DARTBOARD_RING.size]

        val otherMultipliers = when (m) {
            2 -> listOf(DartSegment(s, 1), DartSegment(s, 3))
            3 -> listOf(DartSegment(s, 1), DartSegment(s, 2))
            else -> listOf(DartSegment(s, 3), DartSegment(s, 2))
        }

        // Neighbours keep the detected ring first; detecting T20 yields S20, D20, T5, T1, S5, S1
        // and then a miss.
        val adjacent = when (m) {
            2 -> listOf(DartSegment(left, 2), DartSegment(right, 2), DartSegment(left, 1), DartSegment(right, 1))
            3 -> listOf(DartSegment(left, 3), DartSegment(right, 3), DartSegment(left, 1), DartSegment(right, 1))
            else -> listOf(DartSegment(left, 1), DartSegment(right, 1), DartSegment(left, 3), DartSegment(right, 3))
        }

        return otherMultipliers + adjacent + listOf(DartSegment(0, 1))
    }

    /**
     * Combines detected throws with manual corrections keyed by dart index, keeping at most three
     * darts.
     */
    fun mergeTurnThrows(turnThrows: List<Throw>, manualOverrides: Map<Int, DartSegment>): List<DartSegment> {
        if (manualOverrides.isEmpty()) return turnThrows.take(3).map { toDartThrow(it) }
        // An override can reach past the detected throws: one throw plus an override at index 2
        // gives three slots, [throw 0, miss, override 2].
        val maxCount = maxOf(turnThrows.size, (manualOverrides.keys.maxOrNull() ?: -1) + 1).coerceIn(0, 3)
        return (0 until maxCount).map { i ->
            manualOverrides[i] ?: turnThrows.getOrNull(i)?.let { toDartThrow(it) } ?: DartSegment(0, 1)
        }
    }

    /**
     * Computes the remaining scores and checkout suggestions to show for players 0 and 1 while
     * darts are staged but not yet committed.
     */
    fun evaluateLiveScoreAndCheckout(
        state: X01MatchState,
        stagedDarts: List<DartSegment>,
        deductLiveDarts: Boolean,
        showCheckouts: Boolean,
    ): LiveScoreDisplay {
        val activePlayer = state.activePlayer
        val p1Base = state.remainingScore(0)
        val p2Base = state.remainingScore(1)
        
        var activeCheckout: CheckoutSuggestion? = null
        val p1BaseCheckout = if (showCheckouts) state.checkoutSuggestion(0) else null
        val p2BaseCheckout = if (showCheckouts) state.checkoutSuggestion(1) else null

        // With nothing staged, both players show their base score and base suggestion.
        if (stagedDarts.isEmpty()) {
            return LiveScoreDisplay(p1Base, p2Base, 0, 0, false, false, p1BaseCheckout, p2BaseCheckout)
        }

        val progress = evaluateVisitProgress(state, stagedDarts)
        // Without live deduction the remaining scores stay at their base values, but the visit's
        // score, bust and checkout flags are still reported.
        if (!deductLiveDarts) {
            return LiveScoreDisplay(
                p1Remaining = p1Base,
                p2Remaining = p2Base,
                activeVisitScored = progress.scoredPoints,
                activeVisitDartsCount = stagedDarts.size,
                isVisitBust = progress.isBust,
                isVisitCheckout = progress.isCheckout,
                p1Checkout = p1BaseCheckout,
                p2Checkout = p2BaseCheckout,
            )
        }

        val activeRemaining = progress.remainingAfter
        // A new suggestion is only computed for the darts still in hand; after three darts or a
        // bust it stays null.
        val dartsRemainingInVisit = (3 - stagedDarts.size).coerceIn(0, 3)
        
        if (showCheckouts && !progress.isBust && activeRemaining > 0 && dartsRemainingInVisit > 0) {
            activeCheckout = X01Checkouts.getCheckoutSuggestionForDartsInHand(
                score = activeRemaining,
                outMode = state.config.outMode,
                dartsInHand = dartsRemainingInVisit,
            )
        }

        // Apply deductLiveDarts to the active player only
        val p1Remaining = if (activePlayer == 0) activeRemaining else p1Base
        val p2Remaining = if (activePlayer == 1) activeRemaining else p2Base
        
        // The active player's suggestion is replaced even when activeCheckout is null, so after
        // three staged darts that player shows none.
        val p1Checkout = if (activePlayer == 0) activeCheckout else p1BaseCheckout
        val p2Checkout = if (activePlayer == 1) activeCheckout else p2BaseCheckout

        return LiveScoreDisplay(
            p1Remaining = p1Remaining,
            p2Remaining = p2Remaining,
            activeVisitScored = progress.scoredPoints,
            activeVisitDartsCount = stagedDarts.size,
            isVisitBust = progress.isBust,
            isVisitCheckout = progress.isCheckout,
            p1Checkout = p1Checkout,
            p2Checkout = p2Checkout,
        )
    }

    /**
     * Counts the leg about to be won before comparing: in sets mode, 2 legs of a needed 3 plus
     * this one wins the set, raising 1 set to 2, which meets a target of 2 sets.
     */
    fun wouldWinMatchOnLegWin(state: X01MatchState, winner: Int): Boolean {
        val legsInCurrentSetForWinner = (state.legsWonInCurrentSet.getOrElse(winner) { 0 } + 1)
        val setWon = legsInCurrentSetForWinner >= state.config.legsNeededToWinSet
        val setsWonForWinner = state.setsWon.getOrElse(winner) { 0 } + if (setWon) 1 else 0
        return if (state.config.isSetsMode) {
            setsWonForWinner >= state.config.setsNeededToWinMatch
        } else {
            legsInCurrentSetForWinner >= state.config.legsNeededToWinSet
        }
    }

    /**
     * Returns a callout for the staged visit, or null when nothing is staged or the leg or match
     * already has a winner.
     */
    fun evaluateStagedCallout(
        state: X01MatchState,
        stagedDarts: List<DartSegment>,
    ): VisitCallout? {
        if (stagedDarts.isEmpty()) return null
        if (state.matchWinner != null || state.legWinner != null) return null

        val progress = evaluateVisitProgress(state, stagedDarts)
        val player = state.activePlayer

        // The branches are tried in order, so a checkout outranks every score band; a 170 finish
        // gives a checkout callout, not a high-ton one.
        return when {
            progress.isCheckout -> buildCheckoutCallout(
                checkoutScore = progress.scoredPoints,
                winsMatch = wouldWinMatchOnLegWin(state, player),
                isStaged = true,
            )
            progress.isBust -> VisitCallout(
                type = CalloutType.Bust,
                headline = "NO SCORE — BUST!",
                subline = "Pull darts to continue",
                score = 0,
                isHighFinish = false,
                isStaged = true,
            )
            // The exact 180 test has to come before the 160 band, which would also match 180.
            progress.scoredPoints == 180 -> VisitCallout(
                type = CalloutType.Max180,
                headline = "180 • MAXIMUM!",
                subline = "ONE HUNDRED AND EIGHTY!",
                score = 180,
                isHighFinish = false,
                isStaged = true,
            )
            progress.scoredPoints >= 160 -> VisitCallout(
                type = CalloutType.HighTon,
                headline = "HIGH TON! • ${progress.scoredPoints}",
                subline = "Three-dart high score",
                score = progress.scoredPoints,
                isHighFinish = false,
                isStaged = true,
            )
            progress.scoredPoints >= 140 -> VisitCallout(
                type = CalloutType.TonFortyPlus,
                headline = if (progress.scoredPoints == 140) "140 • TON FORTY!" else "TON FORTY+! • ${progress.scoredPoints}",
                subline = if (progress.scoredPoints == 140) "ONE HUNDRED AND FORTY!" else "${progress.scoredPoints} SCORED",
                score = progress.scoredPoints,
                isHighFinish = false,
                isStaged = true,
            )
            progress.scoredPoints >= 100 -> VisitCallout(
                type = CalloutType.TonPlus,
                headline = if (progress.scoredPoints == 100) "100 • ONE HUNDRED!" else "100+ • TON! (${progress.scoredPoints})",
                subline = "Ton-plus visit",
                score = progress.scoredPoints,
                isHighFinish = false,
                isStaged = true,
            )
            else -> null
        }
    }

    /**
     * Uses the same ladder as the staged callout but reads a committed turn; whether the match is
     * won is passed in rather than worked out from the state.
     */
    fun evaluateCommittedTurnCallout(
        turnThrow: TurnThrow,
        matchWon: Boolean = false,
    ): VisitCallout? {
        return when {
            turnThrow.isCheckout -> buildCheckoutCallout(
                checkoutScore = turnThrow.scored,
                winsMatch = matchWon,
                isStaged = false,
            )
            turnThrow.isBust -> VisitCallout(
                type = CalloutType.Bust,
                headline = "NO SCORE — BUST!",
                subline = "${turnThrow.remainingAfter} remaining",
                score = 0,
                isHighFinish = false,
                isStaged = false,
            )
            turnThrow.scored == 180 -> VisitCallout(
                type = CalloutType.Max180,
                headline = "180 • MAXIMUM!",
                subline = "ONE HUNDRED AND EIGHTY!",
                score = 180,
                isHighFinish = false,
                isStaged = false,
            )
            turnThrow.scored >= 160 -> VisitCallout(
                type = CalloutType.HighTon,
                headline = "HIGH TON! • ${turnThrow.scored}",
                subline = "${turnThrow.remainingAfter} remaining",
                score = turnThrow.scored,
                isHighFinish = false,
                isStaged = false,
            )
            turnThrow.scored >= 140 -> VisitCallout(
                type = CalloutType.TonFortyPlus,
                headline = if (turnThrow.scored == 140) "140 • TON FORTY!" else "TON FORTY+! • ${turnThrow.scored}",
                subline = "${turnThrow.remainingAfter} remaining",
                score = turnThrow.scored,
                isHighFinish = false,
                isStaged = false,
            )
            turnThrow.scored >= 100 -> VisitCallout(
                type = CalloutType.TonPlus,
                headline = if (turnThrow.scored == 100) "100 • ONE HUNDRED!" else "100+ • TON! (${turnThrow.scored})",
                subline = "${turnThrow.remainingAfter} remaining",
                score = turnThrow.scored,
                isHighFinish = false,
                isStaged = false,
            )
            else -> null
        }
    }

    /**
     * Shared by both callout paths so that staged and committed finishes are worded the same way.
     */
    private fun buildCheckoutCallout(
        checkoutScore: Int,
        winsMatch: Boolean,
        isStaged: Boolean,
    ): VisitCallout {
        val isBigFish = checkoutScore == 170
        // A 121 checkout gives "HIGH FINISH · 121 CHECKOUT!" with isHighFinish true; 170 takes the
        // BIG FISH text but is still flagged as a high finish.
        val isHighFinish = checkoutScore >= 100
        val type = if (winsMatch) CalloutType.MatchShot else CalloutType.GameShot
        val primary = if (winsMatch) "GAME SHOT & THE MATCH!" else "GAME SHOT!"
        val secondary = when {
            isBigFish -> "170 CHECKOUT! · BIG FISH"
            isHighFinish -> "HIGH FINISH · $checkoutScore CHECKOUT!"
            else -> "GAME SHOT · $checkoutScore CHECKOUT!"
        }
        return VisitCallout(
            type = type,
            headline = primary,
            subline = secondary,
            score = checkoutScore,
            isHighFinish = isHighFinish,
            isStaged = isStaged,
        )
    }
    /**
     * Only sector 25 counts: multiplier 2 maps to Bull50, any other multiplier to SingleBull25,
     * and every other sector to Outside.
     */
    fun toBullOutHit(dart: DartSegment): BullOutHit {
        return if (dart.sector == 25 && dart.multiplier == 2) {
            BullOutHit.Bull50
        } else if (dart.sector == 25) {
            BullOutHit.SingleBull25
        } else {
            BullOutHit.Outside
        }
    }
}
