/*
 * Holds the whole state of a two-player X01 match and derives every view from the flat allThrows
 * list rather than from stored scores. Most read helpers narrow that list to the current set and
 * leg through currentLegThrows, then take each player's last remainingAfter as their live score.
 * Checkout, finishability and bogey checks pass that score and the configured out mode to
 * X01Checkouts. The chalkboard rows and player statistics are recomputed on each access, so
 * per-player lists such as setsWon are indexed by player 0 or 1.
 */
package de.eldatro.domain.x01

@kotlinx.serialization.Serializable
data class X01MatchState(
    val config: X01Config = X01Config(),
    val currentSetIndex: Int = 0,
    val currentLegIndex: Int = 0,
    val legStartingPlayer: Int = 0,
    val activePlayer: Int = 0,
    val setsWon: List<Int> = listOf(0, 0),
    val legsWonInCurrentSet: List<Int> = listOf(0, 0),
    val totalLegsWon: List<Int> = listOf(0, 0),
    val allThrows: List<TurnThrow> = emptyList(),
    val nextThrowId: Long = 1L,
    val legWinner: Int? = null,
    val legWonByBullOut: Boolean = false,
    val matchWinner: Int? = null,
    val activeBullOut: BullOutState? = null,
    
    // Rotation & BullOut Tracking
    val legStarters: Map<Pair<Int, Int>, Int> = mapOf((0 to 0) to 0),
    val bullOutLegWinners: Map<Pair<Int, Int>, Int> = emptyMap()
) {
    /**
     * Recomputed on every read by filtering the whole match history; callers in loops pay that
     * cost each time.
     */
    val currentLegThrows: List<TurnThrow>
        get() = allThrows.filter { it.setIndex == currentSetIndex && it.legIndex == currentLegIndex }
    
    /**
     * All of these must hold, so swapping is allowed only before the very first throw of the
     * match, with nothing pending or decided.
     */
    val canSwapStartingPlayer: Boolean
        get() = allThrows.isEmpty() && currentLegThrows.isEmpty() && currentSetIndex == 0 && currentLegIndex == 0 &&
               activeBullOut == null && legWinner == null && matchWinner == null

    /**
     * Counts rounds by the player with fewer turns, so while player 1 has 3 turns and player 2 has
     * 2 the round is 3. With maxRounds 10 the result never goes above 10.
     */
    val currentRoundNumber: Int get() {
        val legThrows = currentLegThrows
        val p1Turns = legThrows.count { it.playerIndex == 0 }
        val p2Turns = legThrows.count { it.playerIndex == 1 }
        val completedFullRounds = minOf(p1Turns, p2Turns)
        return if (config.maxRounds != null) minOf(completedFullRounds + 1, config.maxRounds) else completedFullRounds + 1
    }

    /**
     * Falls back to the base score when the player has no turn in this leg yet, so a new leg
     * starts at, for example, 501.
     */
    fun remainingScore(playerIndex: Int): Int {
        val lastThrow = currentLegThrows.lastOrNull { it.playerIndex == playerIndex }
        return lastThrow?.remainingAfter ?: config.baseScore
    }

    // With a non-straight in mode, a player has opened once the score dropped below the base score.
    fun hasOpenedIn(playerIndex: Int): Boolean {
        if (config.inMode == InMode.Straight) return true
        return remainingScore(playerIndex) < config.baseScore
    }

    fun checkoutSuggestion(playerIndex: Int): CheckoutSuggestion? {
        val rem = remainingScore(playerIndex)
        return X01Checkouts.getCheckoutSuggestion(rem, config.outMode)
    }

    fun isFinishable(playerIndex: Int): Boolean {
        return X01Checkouts.isFinishPossible(remainingScore(playerIndex), config.outMode)
    }

    /**
     * The 170 bound keeps scores above the highest shown checkout from ever counting as bogeys.
     */
    fun isBogey(playerIndex: Int): Boolean {
        val rem = remainingScore(playerIndex)
        return rem <= 170 && X01Checkouts.isBogeyNumber(rem, config.outMode)
    }

    /**
     * Builds one leading row with both base scores, then one row per turn index up to the longer
     * player's turn count; the shorter side gets a null throw in trailing rows.
     */
    val chalkboardRows: List<ChalkboardRow> get() {
        val p1Throws = currentLegThrows.filter { it.playerIndex == 0 }
        val p2Throws = currentLegThrows.filter { it.playerIndex == 1 }
        val maxTurns = maxOf(p1Throws.size, p2Throws.size)
        val rows = mutableListOf<ChalkboardRow>()

        // The base score is struck through as soon as the player's first turn leaves 180 or less.
        rows.add(ChalkboardRow(
            roundIndex = 0,
            dartCount = 0,
            isInitialRow = true,
            initialScoreP1 = config.baseScore,
            initialScoreP2 = config.baseScore,
            p1Throw = null,
            p2Throw = null,
            p1StrikeThrough = p1Throws.firstOrNull()?.let { it.remainingAfter <= 180 } ?: false,
            p2StrikeThrough = p2Throws.firstOrNull()?.let { it.remainingAfter <= 180 } ?: false
        ))

        for (i in 0 until maxTurns) {
            val t1 = p1Throws.getOrNull(i)
            val t2 = p2Throws.getOrNull(i)
            // A row's remaining score is struck through when the player's next turn left 180 or less.
            val nextP1 = p1Throws.getOrNull(i + 1)
            val nextP2 = p2Throws.getOrNull(i + 1)
            // dartCount assumes three darts per row and ignores each throw's dartsUsed.
            rows.add(ChalkboardRow(
                roundIndex = i + 1,
                dartCount = (i + 1) * 3,
                isInitialRow = false,
                p1Throw = t1,
                p2Throw = t2,
                p1StrikeThrough = nextP1 != null && nextP1.remainingAfter <= 180,
                p2StrikeThrough = nextP2 != null && nextP2.remainingAfter <= 180
            ))
        }
        return rows
    }

    fun playerStats(playerIndex: Int): PlayerStats {
        val playerMatchThrows = allThrows.filter { it.playerIndex == playerIndex }
        val playerLegThrows = currentLegThrows.filter { it.playerIndex == playerIndex }

        var count80 = 0
        var count100 = 0
        var count140 = 0
        var count180 = 0
        var totalPointsMatch = 0
        var totalDartsMatch = 0
        var highCheckout: Int? = null

        // The when branches are exclusive, so 150 counts only as 140+, and 180 only as 180.
        for (t in playerMatchThrows) {
            val scored = t.scored
            totalPointsMatch += scored
            totalDartsMatch += t.dartsUsed
            when {
                scored == 180 -> count180++
                scored >= 140 -> count140++
                scored >= 100 -> count100++
                scored >= 80 -> count80++
            }
            if (t.isCheckout) {
                // Keeps the largest scored value among this player's checkout turns; it stays null
                // if the player never checked out.
                highCheckout = maxOf(highCheckout ?: 0, scored)
            }
        }

        var totalPointsLeg = 0
        var totalDartsLeg = 0
        for (t in playerLegThrows) {
            totalPointsLeg += t.scored
            totalDartsLeg += t.dartsUsed
        }

        var bestLegDarts: Int? = null
        // Groups every throw by set and leg, the current leg included, so an unfinished leg is
        // skipped only because it has no checkout turn for this player.
        val playedLegs = allThrows.groupBy { it.setIndex to it.legIndex }
        for (leg in playedLegs.values) {
            // A leg counts toward the best leg only if this player has a checkout turn in it; all
            // their darts in that leg are summed.
            val checkoutEntry = leg.lastOrNull { it.isCheckout && it.playerIndex == playerIndex }
            if (checkoutEntry != null) {
                val dartsInThisLeg = leg.filter { it.playerIndex == playerIndex }.sumOf { it.dartsUsed }
                if (bestLegDarts == null || dartsInThisLeg < bestLegDarts) {
                    bestLegDarts = dartsInThisLeg
                }
            }
        }

        // Three-dart average: 300 points over 9 darts gives 300 / 9 * 3 = 100.0, and zero darts
        // yields 0.0 instead of dividing by zero.
        val avgMatch = if (totalDartsMatch > 0) (totalPointsMatch.toDouble() / totalDartsMatch) * 3.0 else 0.0
        val avgLeg = if (totalDartsLeg > 0) (totalPointsLeg.toDouble() / totalDartsLeg) * 3.0 else 0.0

        return PlayerStats(
            count80Plus = count80,
            count100Plus = count100,
            count140Plus = count140,
            count180 = count180,
            matchAverage = avgMatch,
            legAverage = avgLeg,
            bestLegDarts = bestLegDarts,
            highCheckout = highCheckout,
            dartsThrownInLeg = totalDartsLeg,
            dartsThrownInMatch = totalDartsMatch
        )
    }
}
