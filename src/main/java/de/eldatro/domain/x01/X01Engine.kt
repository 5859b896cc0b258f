/*
 * A stateless engine for a two-player X01 darts match: each function takes an immutable
 * X01MatchState and returns a changed copy, or the same state when the action does not apply.
 * Bull-out functions fill the first and second thrower hits of activeBullOut and then resolve it,
 * either choosing who starts the leg or awarding the leg after the round limit. submitTurnScore
 * checks a visit, appends a TurnThrow and then wins the leg, opens a round-limit bull-out or
 * passes the turn. Undo and edit rebuild everything by replaying the throw list from
 * createNewMatch. The legStarters and bullOutLegWinners maps, keyed by (set, leg), carry the
 * decisions that the throws themselves do not record.
 */
package de.eldatro.domain.x01

object X01Engine {

    fun createNewMatch(
        config: X01Config,
        savedLegStarters: Map<Pair<Int, Int>, Int> = emptyMap()
    ): X01MatchState {
        // A starter already saved for the first leg takes priority over a bull-out, so a replayed
        // match does not ask for the match-start bull-out again; the whole saved map is kept.
        val knownLeg0Starter = savedLegStarters[0 to 0]
        return if (knownLeg0Starter != null) {
            X01MatchState(
                config = config,
                legStartingPlayer = knownLeg0Starter, activePlayer = knownLeg0Starter,
                legStarters = savedLegStarters
            )
        } else if (config.bullOutBeforeMatch) {
            // legStarters stays empty here; the winner for leg (0, 0) is added only when
            // resolveBullOut handles the MatchStart reason.
            X01MatchState(
                config = config,
                legStartingPlayer = 0, activePlayer = 0,
                activeBullOut = BullOutState(
                    reason = BullOutReason.MatchStart,
                    initialFirstThrower = 0
                ),
                legStarters = emptyMap()
            )
        } else {
            // Without a bull-out, player 0 starts and is recorded as the starter of the first leg.
            X01MatchState(
                config = config,
                legStartingPlayer = 0, activePlayer = 0,
                legStarters = mapOf((0 to 0) to 0)
            )
        }
    }

    // ─────────────────────────────────────────────
    // BULL-OUT
    // ─────────────────────────────────────────────

    fun resolveBullOut(state: X01MatchState, winner: Int): X01MatchState {
        // A missing bull-out or a winner outside 0..1 leaves the state unchanged.
        val bo = state.activeBullOut ?: return state
        if (winner !in 0..1) return state
        val legKey = state.currentSetIndex to state.currentLegIndex
        return when (bo.reason) {
            // The winner starts the current leg and is stored in legStarters, which replayThrows
            // passes back to createNewMatch.
            BullOutReason.MatchStart ->
                state.copy(
                    activeBullOut = null,
                    legStartingPlayer = winner, activePlayer = winner,
                    legStarters = state.legStarters + (legKey to winner)
                )
            // The winner is written to bullOutLegWinners before applyLegWin runs, so undo and
            // replay can find who took this leg; applyLegWin may already move on to the next leg.
            BullOutReason.RoundLimitReached ->
                applyLegWin(
                    state.copy(
                        activeBullOut = null,
                        bullOutLegWinners = state.bullOutLegWinners + (legKey to winner)
                    ),
                    winner, wonByBullOut = true
                )
        }
    }

    /**
     * Hits go into the first thrower's slot, then the second's, with no player index; once both
     * slots are filled, further calls change nothing.
     */
    fun submitBullOutHit(
        state: X01MatchState,
        hit: BullOutHit,
        coords: Pair<Float, Float>? = null,
        segmentLabel: String? = null,
        deferResolutionUntilTakeout: Boolean = false
    ): X01MatchState {
        val bo = state.activeBullOut ?: return state
        if (bo.firstThrowerHit == null) {
            return state.copy(
                activeBullOut = bo.copy(
                    firstThrowerHit = hit,
                    firstThrowerCoords = coords,
                    firstThrowerSegmentLabel = segmentLabel
                )
            )
        }
        if (bo.secondThrowerHit == null) {
            val updatedBo = bo.copy(
                secondThrowerHit = hit,
                secondThrowerCoords = coords,
                secondThrowerSegmentLabel = segmentLabel
            )
            if (deferResolutionUntilTakeout) {
                return state.copy(activeBullOut = updatedBo)
            }
            // The round is resolved only after the second hit. With no pending winner, an Outside
            // hit keeps the round as it is; any other hit opens the next tie-break round with all
            // hits, coords and labels cleared.
            return when (val winner = updatedBo.pendingWinner) {
                null -> {
                    if (hit == BullOutHit.Outside) {
                        state.copy(activeBullOut = updatedBo)
                    } else {
                        state.copy(
                            activeBullOut = updatedBo.copy(
                                tieBreakRound = bo.tieBreakRound + 1,
                                firstThrowerHit = null, secondThrowerHit = null,
                                firstThrowerCoords = null, secondThrowerCoords = null,
                                firstThrowerSegmentLabel = null, secondThrowerSegmentLabel = null
                            )
                        )
                    }
                }
                else -> resolveBullOut(state.copy(activeBullOut = updatedBo), winner)
            }
        }
        // Both hits were already set, so the hit is ignored.
        return state
    }

    /** Registriert einen Bullout-Hit für einen bestimmten Spieler (0 oder 1) */
    fun setPlayerBullOutHit(
        state: X01MatchState,
        playerIndex: Int,
        hit: BullOutHit,
        coords: Pair<Float, Float>? = null,
        segmentLabel: String? = null,
        deferResolutionUntilTakeout: Boolean = true
    ): X01MatchState {
        val bo = state.activeBullOut ?: return state
        if (playerIndex !in 0..1) return state

        // The player is mapped to a slot through currentRoundFirstThrower, so a second call for
        // the same player overwrites that player's earlier hit instead of filling the other slot.
        val updatedBo = if (playerIndex == bo.currentRoundFirstThrower) {
            bo.copy(
                firstThrowerHit = hit,
                firstThrowerCoords = coords,
                firstThrowerSegmentLabel = segmentLabel
            )
        } else {
            bo.copy(
                secondThrowerHit = hit,
                secondThrowerCoords = coords,
                secondThrowerSegmentLabel = segmentLabel
            )
        }

        // By default resolution is deferred, so callers using this path must later call
        // finalizeBullOutRoundOnTakeout to end the round.
        return if (!deferResolutionUntilTakeout && updatedBo.isRoundComplete) {
            when (val winner = updatedBo.pendingWinner) {
                null -> {
                    // This checks the stored second hit, not necessarily the hit just passed in,
                    // because the call may have filled the first slot.
                    if (updatedBo.secondThrowerHit == BullOutHit.Outside) {
                        state.copy(activeBullOut = updatedBo)
                    } else {
                        state.copy(
                            activeBullOut = updatedBo.copy(
                                tieBreakRound = bo.tieBreakRound + 1,
                                firstThrowerHit = null,
                                secondThrowerHit = null,
                                firstThrowerCoords = null,
                                secondThrowerCoords = null,
                                firstThrowerSegmentLabel = null,
                                secondThrowerSegmentLabel = null
                            )
                        )
                    }
                }
                else -> resolveBullOut(state.copy(activeBullOut = updatedBo), winner)
            }
        } else {
            state.copy(activeBullOut = updatedBo)
        }
    }

    /**
     * Ends a deferred round only once it is complete; a tie moves to the next tie-break round, and
     * a winner resolves the bull-out.
     */
    fun finalizeBullOutRoundOnTakeout(state: X01MatchState): X01MatchState {
        val bo = state.activeBullOut ?: return state
        if (!bo.isRoundComplete) return state
        return when (val winner = bo.pendingWinner) {
            null -> advanceBullOutTieBreak(state)
            else -> resolveBullOut(state, winner)
        }
    }

    /**
     * Increments the round and clears both hits together with their coords and labels, keeping
     * reason and initialFirstThrower.
     */
    fun advanceBullOutTieBreak(state: X01MatchState): X01MatchState {
        val bo = state.activeBullOut ?: return state
        return state.copy(
            activeBullOut = bo.copy(
                tieBreakRound = bo.tieBreakRound + 1,
                firstThrowerHit = null,
                secondThrowerHit = null,
                firstThrowerCoords = null,
                secondThrowerCoords = null,
                firstThrowerSegmentLabel = null,
                secondThrowerSegmentLabel = null
            )
        )
    }

    /**
     * The first thrower can be switched only in round 1 before any hit; 1 - x flips 0 to 1 and 1
     * to 0.
     */
    fun swapBullOutFirstThrower(state: X01MatchState): X01MatchState {
        val bo = state.activeBullOut ?: return state
        if (bo.tieBreakRound != 1 || bo.firstThrowerHit != null || bo.secondThrowerHit != null) return state
        return state.copy(
            activeBullOut = bo.copy(
                initialFirstThrower = 1 - bo.initialFirstThrower
            )
        )
    }

    // ─────────────────────────────────────────────
    // WURF-VERARBEITUNG
    // ─────────────────────────────────────────────

    fun submitTurnScore(
        state: X01MatchState,
        rawScore: Int,
        dartsUsed: Int = 3,
        darts: List<DartSegment> = emptyList()
    ): X01MatchState {
        // No visit is scored while a bull-out is open or after the leg or match has been decided.
        if (state.activeBullOut != null || state.legWinner != null || state.matchWinner != null) return state
        // A score above the remaining one is a bust of any size (busts arrive as remaining + 1).
        if (rawScore < 0 || X01Checkouts.isImpossibleTurnScore(rawScore) && rawScore <= state.remainingScore(state.activePlayer)) return state

        val playerIndex = state.activePlayer
        val scoreBefore = state.remainingScore(playerIndex)
        // This may be negative, which is treated as a bust below.
        val potentialAfter = scoreBefore - rawScore

        // Validierungen
        val isValidIn = validateDartsInMode(darts, state.config.inMode, state.hasOpenedIn(playerIndex), rawScore)
        // A checkout requires reaching exactly zero, a valid in, a finish that is possible with
        // dartsUsed darts in the out mode, and a valid last scoring dart.
        val isValidCheckout = potentialAfter == 0 && isValidIn &&
                X01Checkouts.isFinishInDartsPossible(scoreBefore, dartsUsed, state.config.outMode) &&
                validateDartsOutMode(darts, state.config.outMode)

        // Leaving 1 is a bust in every out mode except Straight. For example, with 40 left in
        // Double out, a 39 leaves 1, so the visit scores 0 and the player stays on 40.
        val isBust = !isValidIn ||
                potentialAfter < 0 ||
                (potentialAfter == 0 && !isValidCheckout) ||
                (potentialAfter == 1 && state.config.outMode != OutMode.Straight)

        // A bust still keeps rawScore in rawScored, so a replay or edit can judge the same input
        // again.
        val effectiveScore = if (isBust) 0 else rawScore
        val remainingAfter = if (isBust) scoreBefore else potentialAfter

        // roundIndex counts the player's earlier visits in the current leg, so the first visit is
        // 0. Only a checkout keeps its dart count, clamped to 1..3; every other visit is stored as
        // 3 darts.
        val newThrow = TurnThrow(
            id = state.nextThrowId,
            setIndex = state.currentSetIndex,
            legIndex = state.currentLegIndex,
            roundIndex = state.currentLegThrows.count { it.playerIndex == playerIndex },
            playerIndex = playerIndex,
            scored = effectiveScore,
            rawScored = rawScore,
            remainingBefore = scoreBefore,
            remainingAfter = remainingAfter,
            dartsUsed = if (isValidCheckout) dartsUsed.coerceIn(1, 3) else 3,
            isBust = isBust,
            isCheckout = isValidCheckout,
            darts = darts
        )

        // The throw id is taken from nextThrowId, and every branch that stores a throw also
        // advances that counter.
        val newThrows = state.allThrows + newThrow

        // Sieg?
        if (isValidCheckout) return applyLegWin(state.copy(allThrows = newThrows, nextThrowId = state.nextThrowId + 1), playerIndex, wonByBullOut = false)

        // Runden-Limit?
        state.config.maxRounds?.let {
            // The round limit is reached only when both players have at least maxRounds visits in
            // this leg. With maxRounds 10, player 0's tenth visit triggers nothing until player 1
            // has also thrown ten.
            val legThrows = newThrows.filter { t -> t.setIndex == state.currentSetIndex && t.legIndex == state.currentLegIndex }
            val t1 = legThrows.count { t -> t.playerIndex == 0 }
            val t2 = legThrows.count { t -> t.playerIndex == 1 }
            if (t1 >= it && t2 >= it) {
                // The bull-out starts with the leg's starting player as both the active player and
                // the first thrower.
                return state.copy(allThrows = newThrows, nextThrowId = state.nextThrowId + 1, activePlayer = state.legStartingPlayer, activeBullOut = BullOutState(BullOutReason.RoundLimitReached, state.legStartingPlayer))
            }
        }

        // No checkout and no limit reached, so the turn passes to the other player.
        return state.copy(allThrows = newThrows, nextThrowId = state.nextThrowId + 1, activePlayer = 1 - playerIndex)
    }

    /**
     * The entry is the score left after the visit; it is converted to points scored. With 101
     * remaining and 41 left, 60 is submitted; a negative or impossible result is rejected.
     */
    fun submitLeftScore(state: X01MatchState, leftScore: Int, dartsUsed: Int = 3): X01MatchState {
        val scored = state.remainingScore(state.activePlayer) - leftScore
        if (scored < 0 || X01Checkouts.isImpossibleTurnScore(scored)) return state
        return submitTurnScore(state, scored, dartsUsed)
    }

    /**
     * Submits the whole remaining score, but only if it can be finished with dartsUsed darts in
     * the current out mode.
     */
    fun submitQuickCheckout(state: X01MatchState, dartsUsed: Int): X01MatchState {
        val remaining = state.remainingScore(state.activePlayer)
        if (!X01Checkouts.isFinishInDartsPossible(remaining, dartsUsed, state.config.outMode)) return state
        return submitTurnScore(state, remaining, dartsUsed)
    }

    /**
     * Undo during a bull-out steps back in reverse order: the second hit, then the first hit, then
     * the tie-break round counter, without restoring the hits of the earlier round.
     */
    fun undoLastThrow(state: X01MatchState): X01MatchState {
        state.activeBullOut?.let { bo ->
            if (bo.secondThrowerHit != null) return state.copy(activeBullOut = bo.copy(secondThrowerHit = null, secondThrowerCoords = null, secondThrowerSegmentLabel = null))
            if (bo.firstThrowerHit != null) return state.copy(activeBullOut = bo.copy(firstThrowerHit = null, firstThrowerCoords = null, firstThrowerSegmentLabel = null))
            if (bo.tieBreakRound > 1) return state.copy(
                activeBullOut = bo.copy(
                    tieBreakRound = bo.tieBreakRound - 1
                )
            )
            // Runden-Limit-Bullout ohne Treffer: letzten Wurf entfernen und neu aufbauen
            if (bo.reason == BullOutReason.RoundLimitReached && state.allThrows.isNotEmpty()) {
                // Dropping the visit that reached the limit and replaying removes the round-limit
                // bull-out.
                val truncated = state.allThrows.dropLast(1)
                return replayThrows(state.config, truncated, state.legStarters, state.bullOutLegWinners)
            }
            // A match-start bull-out with no hits cannot be undone from here.
            return state
        }

        // Key of the current leg, which the undo cases below remove from the saved maps.
        val legKey = state.currentSetIndex to state.currentLegIndex

        // Fall 1: Das Match ist bereits entschieden
        if (state.matchWinner != null) {
            // If the match was decided by bull-out, only the saved winner is removed, so the
            // replay ends with that bull-out open again.
            if (state.legWonByBullOut) {
                // Nur Bullout entfernen
                return replayThrows(state.config, state.allThrows, state.legStarters, state.bullOutLegWinners - legKey)
            }
            if (state.allThrows.isNotEmpty()) {
                val truncated = state.allThrows.dropLast(1)
                return replayThrows(state.config, truncated, state.legStarters, state.bullOutLegWinners)
            }
            return state
        }

        // Fall 2: Im aktuellen Leg wurde noch nicht geworfen
        if (state.currentLegThrows.isEmpty() && state.legWinner == null) {
            // Falls wir im ersten Leg sind und dieses durch Bullout begann
            if (legKey == (0 to 0) && state.config.bullOutBeforeMatch && (state.legStarters.containsKey(legKey))) {
                // Removing the saved starter of leg (0, 0) makes createNewMatch open the
                // match-start bull-out again.
                return replayThrows(state.config, state.allThrows, state.legStarters - legKey, state.bullOutLegWinners)
            }

            // When no throw exists yet in the current leg, the last recorded throw belongs to the
            // previous leg.
            val prevLegKey = findPreviousLegKey(state)
            if (prevLegKey != null && state.bullOutLegWinners.containsKey(prevLegKey)) {
                // Das vorherige Leg wurde per Bullout entschieden: dieses Bullout rückgängig machen
                return replayThrows(state.config, state.allThrows, state.legStarters - legKey, state.bullOutLegWinners - prevLegKey)
            }

            // Sonst den letzten Wurf des vorherigen Legs rückgängig machen
            if (state.allThrows.isNotEmpty()) {
                val truncated = state.allThrows.dropLast(1)
                // The starter of the current leg is also removed, so the replay decides it again
                // after the previous leg ends.
                return replayThrows(state.config, truncated, state.legStarters - legKey, state.bullOutLegWinners)
            }
        }

        // In the usual case, the last visit is dropped and the state is rebuilt from the remaining
        // throws.
        if (state.allThrows.isEmpty()) return state
        val truncated = state.allThrows.dropLast(1)
        return replayThrows(state.config, truncated, state.legStarters, state.bullOutLegWinners)
    }

    /**
     * Darts are cleared, so the replay uses rawScored. Bust and checkout are judged again, later
     * throws that no longer fit are dropped, and an unknown throwId replays the list unchanged.
     */
    fun editThrow(state: X01MatchState, throwId: Long, newScore: Int, newDartsUsed: Int = 3): X01MatchState {
        if (newScore < 0 || X01Checkouts.isImpossibleTurnScore(newScore)) return state
        val modified = state.allThrows.map { if (it.id == throwId) it.copy(rawScored = newScore, dartsUsed = newDartsUsed, darts = emptyList()) else it }
        return replayThrows(state.config, modified, state.legStarters, state.bullOutLegWinners)
    }

    /**
     * A new set begins when either player has reached legsNeededToWinSet. For example, with 3
     * needed and legs [3, 1], the next leg is leg 0 of the next set and the set legs reset to [0,
     * 0].
     */
    fun advanceToNextLeg(state: X01MatchState): X01MatchState {
        if (state.legWinner == null || state.matchWinner != null) return state
        val nextStarter = 1 - state.legStartingPlayer
        val s1 = state.legsWonInCurrentSet[0]; val s2 = state.legsWonInCurrentSet[1]
        val isNewSet = s1 >= state.config.legsNeededToWinSet || s2 >= state.config.legsNeededToWinSet
        val nextSet = if (isNewSet) state.currentSetIndex + 1 else state.currentSetIndex
        val nextLeg = if (isNewSet) 0 else state.currentLegIndex + 1
        val nextLegsWonInCurrentSet = if (isNewSet) listOf(0, 0) else state.legsWonInCurrentSet

        val legKey = nextSet to nextLeg
        // The starter alternates from the previous leg's starter unless legStarters already holds
        // one for this leg, as it does during a replay or after a swap.
        val actualStarter = state.legStarters[legKey] ?: nextStarter

        return state.copy(
            currentSetIndex = nextSet,
            currentLegIndex = nextLeg,
            legStartingPlayer = actualStarter,
            activePlayer = actualStarter,
            legsWonInCurrentSet = nextLegsWonInCurrentSet,
            legWinner = null,
            legWonByBullOut = false,
            activeBullOut = null,
            legStarters = state.legStarters + (legKey to actualStarter)
        )
    }

    /**
     * The swap is stored in legStarters so that a replay keeps it.
     */
    fun swapStartingPlayer(state: X01MatchState): X01MatchState {
        if (!state.canSwapStartingPlayer) return state
        val newStarter = 1 - state.legStartingPlayer
        val legKey = state.currentSetIndex to state.currentLegIndex
        return state.copy(
            legStartingPlayer = newStarter, activePlayer = newStarter,
            legStarters = state.legStarters + (legKey to newStarter)
        )
    }

    /**
     * A manual correction; totalLegsWon moves by the change in current-set legs. With a total of
     * 5, a current count of 2 and a new value of 3, the total becomes 6; every value is floored at
     * 0.
     */
    fun updateSetsAndLegs(state: X01MatchState, p1Sets: Int, p2Sets: Int, p1Legs: Int, p2Legs: Int): X01MatchState = state.copy(
        setsWon = listOf(p1Sets.coerceAtLeast(0), p2Sets.coerceAtLeast(0)),
        legsWonInCurrentSet = listOf(p1Legs.coerceAtLeast(0), p2Legs.coerceAtLeast(0)),
        totalLegsWon = listOf(0, 1).map { (state.totalLegsWon[it] + listOf(p1Legs, p2Legs)[it].coerceAtLeast(0) - state.legsWonInCurrentSet[it]).coerceAtLeast(0) }
    )

    // ─────────────────────────────────────────────
    // PRIVATE HELFER
    // ─────────────────────────────────────────────

    private fun findPreviousLegKey(state: X01MatchState): Pair<Int, Int>? {
        // Leg des zuletzt erfassten Wurfs
        val lastThrow = state.allThrows.lastOrNull() ?: return null
        // Set and leg of the most recently recorded throw.
        return lastThrow.setIndex to lastThrow.legIndex
    }

    /**
     * Once a player has opened, with Straight in, or for a zero score the in is always valid;
     * otherwise only the first dart that scores points is checked.
     */
    private fun validateDartsInMode(darts: List<DartSegment>, mode: InMode, opened: Boolean, rawScore: Int): Boolean {
        if (opened || mode == InMode.Straight || rawScore == 0) return true
        if (darts.isEmpty()) return true // Wir vertrauen dem User, wenn keine Details vorliegen

        val firstDart = darts.firstOrNull { it.points > 0 } ?: return true
        return when(mode) {
            InMode.Double -> firstDart.isDouble
            InMode.Master -> firstDart.isMaster
            else -> true
        }
    }

    /**
     * Without dart details the out counts as valid, but darts that contain no scoring dart make
     * the checkout invalid.
     */
    private fun validateDartsOutMode(darts: List<DartSegment>, mode: OutMode): Boolean {
        if (darts.isEmpty()) return true
        val lastDart = darts.lastOrNull { it.points > 0 } ?: return false
        return when(mode) {
            OutMode.Double -> lastDart.isDouble
            OutMode.Master -> lastDart.isMaster
            else -> true
        }
    }

    /**
     * Both the current-set and the total leg counters of the winner are raised by one.
     */
    private fun applyLegWin(state: X01MatchState, winner: Int, wonByBullOut: Boolean): X01MatchState {
        val newLegs = state.legsWonInCurrentSet.toMutableList().apply { this[winner]++ }
        val newTotalLegs = state.totalLegsWon.toMutableList().apply { this[winner]++ }
        val newSets = state.setsWon.toMutableList()

        // A set is counted as soon as the winner's legs in the set reach the number needed.
        val setWon = newLegs[winner] >= state.config.legsNeededToWinSet
        if (setWon) newSets[winner]++

        val matchFinished = if (state.config.isSetsMode) newSets[winner] >= state.config.setsNeededToWinMatch
        else newLegs[winner] >= state.config.legsNeededToWinSet

        val updated = state.copy(
            legsWonInCurrentSet = newLegs, setsWon = newSets, totalLegsWon = newTotalLegs,
            legWinner = winner, legWonByBullOut = wonByBullOut, matchWinner = if (matchFinished) winner else null
        )
        // A leg that does not end the match moves straight to the next leg, which clears legWinner
        // and legWonByBullOut again. These fields therefore stay set only on a finished match.
        return if (matchFinished) updated else advanceToNextLeg(updated)
    }

    /**
     * Each rebuild starts from a fresh match and feeds the throws one at a time through the same
     * functions as live play, so the rules are applied again.
     */
    private fun replayThrows(config: X01Config, throwsToReplay: List<TurnThrow>, savedLegStarters: Map<Pair<Int, Int>, Int>, savedBullOutLegWinners: Map<Pair<Int, Int>, Int>): X01MatchState {
        var current = createNewMatch(config, savedLegStarters)

        for (t in throwsToReplay) {
            // WICHTIG: Wenn wir in einem Bullout für ein Leg sind, für das bereits ein Sieger existiert,
            // muss dieser Bullout SOFORT aufgelöst werden, bevor der nächste Wurf verarbeitet wird.
            if (current.activeBullOut?.reason == BullOutReason.RoundLimitReached) {
                val legKey = current.currentSetIndex to current.currentLegIndex
                savedBullOutLegWinners[legKey]?.let { winner ->
                    current = resolveBullOut(current, winner)
                }
            }

            // Wenn nach der Auflösung des Bullouts bereits das Match gewonnen wurde, 
            // darf kein weiterer Wurf aus der throwsToReplay-Liste verarbeitet werden.
            if (current.matchWinner != null) {
                break
            }

            // Any bull-out still open before a throw is resolved for the player of that throw.
            if (current.activeBullOut != null) current = resolveBullOut(current, t.playerIndex)
            // Throws that submitTurnScore rejects, such as those entered after a leg or match was
            // decided, are silently dropped from the rebuilt history. A visit that holds its darts
            // is judged again from those darts on its new start, as the per-dart keypad does.
            val visit = t.darts.takeIf { it.isNotEmpty() }?.let { VisionThrowMapper.evaluateVisitProgress(current, it) }
            current = if (visit == null) submitTurnScore(current, t.rawScored, t.dartsUsed, t.darts)
            else submitTurnScore(current, visit.rawScoredPoints, visit.effectiveDarts.size, visit.effectiveDarts)
        }

        // BULLOUT AM ENDE KLÄREN (falls noch offen)
        if (current.activeBullOut?.reason == BullOutReason.RoundLimitReached) {
            // A round-limit bull-out left open at the end is resolved only if a winner was saved
            // for that leg; otherwise it stays open.
            val legKey = current.currentSetIndex to current.currentLegIndex
            savedBullOutLegWinners[legKey]?.let { winner ->
                current = resolveBullOut(current, winner)
            }
        }
        return current
    }
}
