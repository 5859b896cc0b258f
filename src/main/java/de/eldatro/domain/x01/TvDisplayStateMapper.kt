/*
 * Turns the X01 match state, the live score figures and the darts staged for the current visit
 * into one TvDisplayState for a television screen. When no match is active, map returns a fixed
 * pre-match placeholder. Otherwise it builds, in order, the round label, the dart markers, the
 * visit summary, both player panels, a bull-out summary and the winner name. Dart markers use
 * measured coordinates when present and otherwise fall back to computePolarCoordinates, which
 * places a hit on an idealised board whose double ring has a radius of about 1. The object holds
 * no mutable state, so calls are independent.
 */
package de.eldatro.domain.x01

import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

object TvDisplayStateMapper {

    // Precise physical clockwise arrangement of numbers on a standard dartboard
    val DARTBOARD_SECTOR_ORDER = listOf(
        20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5
    )

    /**
     * Calculates normalized polar coordinates (x, y) where 0,0 is dead center (Bull).
     * The outer double ring (scoring edge) is normalized to a radius of ~1.0.
     */
    fun computePolarCoordinates(dart: DartSegment): Pair<Float, Float> {
        val sector = dart.sector
        val multiplier = dart.multiplier

        // Sector 0 counts as a miss whatever its multiplier, and the point sits straight above the
        // centre, past radius 1.0.
        if (sector == 0) {
            // Miss: place realistically outside the board scoring/metallic rings
            return Pair(0.0f, 1.12f)
        }

        // 25 denotes the bull; only multiplier 2 is drawn in the exact centre, while any other
        // multiplier, including 1 or 3, lands at the single-bull offset.
        if (sector == 25) {
            // Bull hits: double bull dead center, single bull slightly off center (0.065)
            return if (multiplier == 2) {
                Pair(0.0f, 0.0f)
            } else {
                Pair(0.0f, 0.065f)
            }
        }

        // Sectors absent from the list, such as 21 or negative values, yield index -1 and are
        // drawn at the centre instead of throwing.
        val index = DARTBOARD_SECTOR_ORDER.indexOf(sector)
        if (index < 0) {
            return Pair(0.0f, 0.0f)
        }

        // 20 sectors span 360 degrees, so each spans 18 degrees.
        // Sector 20 is centered exactly at the top (0 degrees).
        val angleDeg = index * 18.0
        // Example: sector 6 has index 5, so the angle is 90 degrees; as a triple (r 0.60) that
        // gives x = 0.60 and y ≈ 0, while sector 3 at index 10 (180 degrees) gives a negative y.
        val angleRad = Math.toRadians(angleDeg)

        // Radius within the hit ring: triple, double, otherwise single
        val r = when (multiplier) {
            3 -> 0.60f
            2 -> 0.97f
            else -> 0.40f
        }

        // Convert clockwise polar coordinate to Cartesian coordinates:
        // x = r * sin(angle)
        // y = r * cos(angle)
        val x = (r * sin(angleRad)).toFloat()
        // Positive y therefore points toward sector 20 and positive x toward sector 6.
        val y = (r * cos(angleRad)).toFloat()

        return Pair(x, y)
    }

    /**
     * visionCoords and manualOverrides are keyed by staged-dart slot index, isAutoScoring is
     * passed through unchanged, and committedCallout is used only when no callout can be derived
     * from the staged darts.
     */
    fun map(
        hasActiveMatch: Boolean,
        state: X01MatchState,
        liveScoreDisplay: LiveScoreDisplay,
        stagedDarts: List<DartSegment?>,
        visionCoords: List<Pair<Float, Float>> = emptyList(),
        manualOverrides: Set<Int> = emptySet(),
        isAutoScoring: Boolean = false,
        committedCallout: VisitCallout? = null,
    ): TvDisplayState {
        val config = state.config

        if (!hasActiveMatch) {
            // Without an active match, live scores and staged darts are ignored: both players show
            // config.baseScore with zero sets and legs, player 1 is marked active and leg starter,
            // and the round is fixed to Round 1.
            return TvDisplayState(
                hasActiveMatch = false,
                config = config,
                roundText = "Round 1",
                showRoundWarning = false,
                player1 = TvPlayerDisplayState(
                    playerIndex = 0,
                    name = config.player1Name,
                    score = config.baseScore,
                    setsWon = 0,
                    legsWon = 0,
                    isActive = true,
                    isLegStarter = true,
                    checkoutPath = null,
                    isFinishable = false,
                    isBogey = false,
                    stagedDeduction = null,
                    stats = PlayerStats()
                ),
                player2 = TvPlayerDisplayState(
                    playerIndex = 1,
                    name = config.player2Name,
                    score = config.baseScore,
                    setsWon = 0,
                    legsWon = 0,
                    isActive = false,
                    isLegStarter = false,
                    checkoutPath = null,
                    isFinishable = false,
                    isBogey = false,
                    stagedDeduction = null,
                    stats = PlayerStats()
                ),
                chalkboardRows = emptyList(),
                activeVisit = TvVisitState(),
                isBullOut = false,
                bullOutSummary = null,
                matchWinnerName = null,
                isAutoScoring = isAutoScoring,
            )
        }

        // 1. Round status strings
        val maxRounds = config.maxRounds
        val currentRound = state.currentRoundNumber
        // With maxRounds 10 and round 7 this yields Round 7/10; without a limit, only the current
        // round appears.
        val roundText = if (maxRounds != null) {
            "Round $currentRound/$maxRounds"
        } else {
            "Round $currentRound"
        }
        // The warning stays on for every round at or past the limit, e.g. round 10 or 11 of 10.
        val isFinalRoundWarning = maxRounds != null && currentRound >= maxRounds

        // 2. Form staged dart markers
        val activeMarkers = mutableListOf<TvDartMarker>()
        
        // During a bull-out, staged darts, vision coordinates and overrides are ignored for
        // markers, and each player who has thrown contributes one marker instead.
        if (state.activeBullOut != null) {
            // Bull-out scenario: Show both players' results neutral in markers
            val bo = state.activeBullOut
            // At most two markers; dartIndex picks player 1's yellow (1) and player 2's cyan (0),
            // the colours of the bull-out arena.
            for (pIdx in listOf(0, 1)) {
                val hit = bo.hitForPlayer(pIdx)
                // A player who has not yet thrown gets no marker, so the list may hold zero, one
                // or two entries.
                if (hit == null) continue
                
                val coords = bo.coordsForPlayer(pIdx)
                // Bull-out hits are turned into board segments so they can reuse the point values
                // and fallback positions of normal darts; Outside becomes a miss at sector 0.
                val segForPlayer = when (hit) {
                    BullOutHit.Bull50 -> DartSegment(sector = 25, multiplier = 2)
                    BullOutHit.SingleBull25 -> DartSegment(sector = 25, multiplier = 1)
                    BullOutHit.Outside -> DartSegment(sector = 0, multiplier = 1)
                }
                
                // Measured bull-out coordinates take priority over the idealised position, and a
                // recorded segment label likewise overrides the hit's generic label.
                val pCoords = coords ?: computePolarCoordinates(segForPlayer)
                val segLabel = bo.segmentLabelForPlayer(pIdx) ?: hit.label
                
                activeMarkers.add(
                    TvDartMarker(
                        dartIndex = 1 - pIdx,
                        label = segLabel,
                        points = segForPlayer.points,
                        isDouble = hit == BullOutHit.Bull50, // Double bull is dartboard double
                        isTriple = false,
                        coordsX = pCoords.first,
                        coordsY = pCoords.second
                    )
                )
            }
        } else {
            // Normal gameplay visit
            stagedDarts.forEachIndexed { index, dart ->
                if (dart != null) {
                    // Empty slots are skipped but keep their index, so staged darts [T20, null,
                    // D16] give markers with dartIndex 0 and 2.
                    val isManual = manualOverrides.contains(index)
                    // A manual override discards the vision point for that slot, so the corrected
                    // dart is drawn at its idealised position; getOrNull also lets visionCoords be
                    // shorter than stagedDarts, with missing entries falling back the same way.
                    val coords = if (isManual) null else visionCoords.getOrNull(index)
                    
                    val pCoords = coords ?: computePolarCoordinates(dart)
                    
                    activeMarkers.add(
                        TvDartMarker(
                            dartIndex = index,
                            label = dart.label,
                            points = dart.points,
                            isDouble = dart.isDouble,
                            isTriple = dart.isTriple,
                            coordsX = pCoords.first,
                            coordsY = pCoords.second
                        )
                    )
                }
            }
        }

        // 3. Visit properties
        val stagedTotal = stagedDarts.filterNotNull().sumOf { it.points }
        // stagedTotal sums the raw points of every non-null staged dart, even during a bull-out,
        // whereas the visit total and the flags come from liveScoreDisplay.
        val isBust = liveScoreDisplay.isVisitBust
        val isCheckout = liveScoreDisplay.isVisitCheckout
        // A bust never counts as 180, even if the live scored value reads 180.
        val is180 = !isBust && liveScoreDisplay.activeVisitScored == 180

        // Calculate locally evaluated staged callout
        val stagedDartsList = stagedDarts.filterNotNull()
        // A callout derived from the currently staged darts takes precedence; committedCallout is
        // shown only when that evaluation returns null.
        val dynamicCallout = VisionThrowMapper.evaluateStagedCallout(state, stagedDartsList)
        val effectiveCallout = dynamicCallout ?: committedCallout

        // A busted visit shows a total of 0 but still carries its dart markers and the bust flag.
        val visitState = TvVisitState(
            darts = activeMarkers,
            visitTotal = if (isBust) 0 else liveScoreDisplay.activeVisitScored,
            isBust = isBust,
            is180 = is180,
            isCheckout = isCheckout,
            callout = effectiveCallout
        )

        // 4. Player States
        val activePlayer = state.activePlayer
        
        val p1Name = config.player1Name
        // getOrElse reads 0 when setsWon or legsWonInCurrentSet has no entry for this player
        // index.
        val p1SetsWon = state.setsWon.getOrElse(0) { 0 }
        val p1LegsWon = state.legsWonInCurrentSet.getOrElse(0) { 0 }
        val p1IsActive = activePlayer == 0
        val p1IsLegStarter = state.legStartingPlayer == 0
        // The displayed score is the live remaining value, not one recomputed from state, so the
        // finish and bogey checks follow what the live display already shows.
        val p1Remaining = liveScoreDisplay.p1Remaining
        val p1IsFinishable = X01Checkouts.isFinishPossible(p1Remaining, config.outMode)
        // Bogey status is only queried for remaining scores of 170 or less; any higher score is
        // reported as not bogey without calling X01Checkouts.
        val p1IsBogey = p1Remaining <= 170 && X01Checkouts.isBogeyNumber(p1Remaining, config.outMode)
        val p1Checkout = if (liveScoreDisplay.p1Checkout != null) liveScoreDisplay.p1Checkout.formatted else null
        // Only the player whose turn it is shows a pending deduction, and a staged total of 0
        // shows none; e.g. staged T20 and S5 for player 1 give 65 on player 1 and null on player
        // 2.
        val p1StagedDeduction = if (activePlayer == 0 && stagedTotal > 0) stagedTotal else null
        val p1State = TvPlayerDisplayState(
            playerIndex = 0,
            name = p1Name,
            score = p1Remaining,
            setsWon = p1SetsWon,
            legsWon = p1LegsWon,
            isActive = p1IsActive,
            isLegStarter = p1IsLegStarter,
            checkoutPath = p1Checkout,
            isFinishable = p1IsFinishable,
            isBogey = p1IsBogey,
            stagedDeduction = p1StagedDeduction,
            stats = state.playerStats(0)
        )

        // Player 2's panel mirrors player 1's, using index 1 for every lookup and comparison.
        val p2Name = config.player2Name
        val p2SetsWon = state.setsWon.getOrElse(1) { 0 }
        val p2LegsWon = state.legsWonInCurrentSet.getOrElse(1) { 0 }
        val p2IsActive = activePlayer == 1
        val p2IsLegStarter = state.legStartingPlayer == 1
        val p2Remaining = liveScoreDisplay.p2Remaining
        val p2IsFinishable = X01Checkouts.isFinishPossible(p2Remaining, config.outMode)
        val p2IsBogey = p2Remaining <= 170 && X01Checkouts.isBogeyNumber(p2Remaining, config.outMode)
        val p2Checkout = if (liveScoreDisplay.p2Checkout != null) liveScoreDisplay.p2Checkout.formatted else null
        val p2StagedDeduction = if (activePlayer == 1 && stagedTotal > 0) stagedTotal else null
        val p2State = TvPlayerDisplayState(
            playerIndex = 1,
            name = p2Name,
            score = p2Remaining,
            setsWon = p2SetsWon,
            legsWon = p2LegsWon,
            isActive = p2IsActive,
            isLegStarter = p2IsLegStarter,
            checkoutPath = p2Checkout,
            isFinishable = p2IsFinishable,
            isBogey = p2IsBogey,
            stagedDeduction = p2StagedDeduction,
            stats = state.playerStats(1)
        )

        // 5. Bull-Out Display
        val isBullOutActive = state.activeBullOut != null
        val bullOutText = if (state.activeBullOut != null) {
            val bo = state.activeBullOut
            val hitP1 = bo.hitForPlayer(0)
            val hitP2 = bo.hitForPlayer(1)
            
            val distP1 = bo.distanceMmForPlayer(0)
            val distP2 = bo.distanceMmForPlayer(1)
            
            val reasonText = when (bo.reason) {
                BullOutReason.MatchStart -> "Match Start Bull-Out"
                BullOutReason.RoundLimitReached -> "Round Limit (51 Darts) Bull-Out"
            }
            
            // Before either player has thrown, the summary names only the reason; once one has
            // thrown, both sides appear, with a dash for the one still missing.
            if (hitP1 == null && hitP2 == null) {
                "$reasonText (Ausbullen)"
            } else {
                // Distances are optional per player, so a hit may appear with or without a
                // millimetre figure.
                val p1Msg = formatBullOutPlayer(config.player1Name, hitP1, distP1)
                val p2Msg = formatBullOutPlayer(config.player2Name, hitP2, distP2)
                "$reasonText • $p1Msg vs $p2Msg"
            }
        } else {
            null
        }

        // 6. Winner Name
        val winnerName = state.matchWinner?.let { winnerIndex ->
            if (winnerIndex == 0) config.player1Name else config.player2Name
        }

        // The winner name resolves index 0 to player 1 and any other index to player 2, and stays
        // null while there is no winner; the same effectiveCallout feeds both the visit and the
        // top-level activeCallout.
        return TvDisplayState(
            hasActiveMatch = true,
            config = config,
            roundText = roundText,
            showRoundWarning = isFinalRoundWarning,
            player1 = p1State,
            player2 = p2State,
            chalkboardRows = state.chalkboardRows,
            activeVisit = visitState,
            isBullOut = isBullOutActive,
            bullOutSummary = bullOutText,
            activeBullOut = state.activeBullOut,
            matchWinnerName = winnerName,
            isAutoScoring = isAutoScoring,
            activeCallout = effectiveCallout
        )
    }

    private fun formatBullOutPlayer(name: String, hit: BullOutHit?, distMm: Double?): String {
        // A player without a hit shows an em dash instead of a label.
        if (hit == null) return "$name: —"
        // A distance of 12.34 becomes " (12.3 mm)" after the hit label, and Locale.US keeps the
        // decimal separator a dot whatever the device locale.
        val distStr = if (distMm != null) String.format(Locale.US, " (%.1f mm)", distMm) else ""
        return "$name: ${hit.label}$distStr"
    }
}
