package de.eldatro.domain.x01

import kotlin.math.abs
import kotlin.math.hypot

/**
 * State of the Bull-out dialog. A "round" is a pair of throws (one per player).
 *
 * - `initialFirstThrower` is 0 or 1.
 * - `tieBreakRound` starts at 1. The throw order alternates per round:
 *   round 1 → (p, 1-p), round 2 → (1-p, p), round 3 → (p, 1-p), …
 * - `firstThrowerHit` / `secondThrowerHit` are the per-side outcomes of the current round.
 * - Coordinates / distances are in normalized board-radius units (board radius = 170 mm).
 * - `firstThrowerSegmentLabel` / `secondThrowerSegmentLabel` hold an optional segment label
 *   for each side of the current round.
 */
@kotlinx.serialization.Serializable
data class BullOutState(
    val reason: BullOutReason,
    val initialFirstThrower: Int = 0,
    val tieBreakRound: Int = 1,
    val firstThrowerHit: BullOutHit? = null,
    val secondThrowerHit: BullOutHit? = null,
    val firstThrowerCoords: Pair<Float, Float>? = null,
    val secondThrowerCoords: Pair<Float, Float>? = null,
    val firstThrowerSegmentLabel: String? = null,
    val secondThrowerSegmentLabel: String? = null
) {
    /**
     * Odd rounds keep initialFirstThrower and even rounds swap. With initialFirstThrower = 1,
     * round 1 starts with player 1, round 2 with player 0, round 3 with player 1.
     */
    val currentRoundFirstThrower: Int
        get() = if ((tieBreakRound - 1) % 2 == 0) initialFirstThrower else 1 - initialFirstThrower

    val currentRoundSecondThrower: Int
        get() = 1 - currentRoundFirstThrower

    /**
     * The first thrower must record a hit before the second is active. Null once both hits are
     * set.
     */
    val activeThrower: Int?
        get() = when {
            firstThrowerHit == null  -> currentRoundFirstThrower
            secondThrowerHit == null -> currentRoundSecondThrower
            else                     -> null
        }

    val isRoundComplete: Boolean
        get() = firstThrowerHit != null && secondThrowerHit != null

    /**
     * Distance from the board centre in radius units. For example, (0.3, 0.4) gives 0.5.
     */
    val firstThrowerDistance: Float?
        get() = firstThrowerCoords?.let { (x, y) -> hypot(x, y) }

    val secondThrowerDistance: Float?
        get() = secondThrowerCoords?.let { (x, y) -> hypot(x, y) }

    /** Converts normalized distance to millimeters (board radius = 170 mm). */
    val firstThrowerDistanceMm: Double?
        get() = firstThrowerCoords?.let { (x, y) -> hypot(x.toDouble(), y.toDouble()) * VisionThrowMapper.DARTBOARD_DOUBLE_OUTER_RADIUS_MM }

    /**
     * For example, a normalized distance of 0.1 gives 17 mm.
     */
    val secondThrowerDistanceMm: Double?
        get() = secondThrowerCoords?.let { (x, y) -> hypot(x.toDouble(), y.toDouble()) * VisionThrowMapper.DARTBOARD_DOUBLE_OUTER_RADIUS_MM }

    /**
     * Any index other than the two current throwers returns null.
     */
    fun hitForPlayer(playerIndex: Int): BullOutHit? = when (playerIndex) {
        currentRoundFirstThrower  -> firstThrowerHit
        currentRoundSecondThrower -> secondThrowerHit
        else                      -> null
    }

    /** Returns the normalized (x, y) throw coordinates for this player in the current round, or null. */
    fun coordsForPlayer(playerIndex: Int): Pair<Float, Float>? = when (playerIndex) {
        currentRoundFirstThrower  -> firstThrowerCoords
        currentRoundSecondThrower -> secondThrowerCoords
        else                      -> null
    }

    /** Returns the distance in mm for this player in the current round, or null. */
    fun distanceMmForPlayer(playerIndex: Int): Double? = when (playerIndex) {
        currentRoundFirstThrower  -> firstThrowerDistanceMm
        currentRoundSecondThrower -> secondThrowerDistanceMm
        else                      -> null
    }

    /** Returns the segment label for this player in the current round, or null. */
    fun segmentLabelForPlayer(playerIndex: Int): String? = when (playerIndex) {
        currentRoundFirstThrower  -> firstThrowerSegmentLabel
        currentRoundSecondThrower -> secondThrowerSegmentLabel
        else                      -> null
    }

    /**
     * The thrower who won the current round, or null if the round is not complete
     * or is tied.
     *
     * - hit ranks differ → thrower with higher rank wins.
     * - both outside & distances differ by more than 0.005 → thrower with smaller distance wins.
     * - otherwise → null (tie).
     */
    val pendingWinner: Int?
        get() {
            // An incomplete round never yields a winner.
            val fp = firstThrowerHit ?: return null
            val sp = secondThrowerHit ?: return null
            if (fp.rank > sp.rank) return currentRoundFirstThrower
            if (sp.rank > fp.rank) return currentRoundSecondThrower
            // Identical hit categories — only "both-outside" has a meaningful distance tie-break.
            if (fp == BullOutHit.Outside && sp == BullOutHit.Outside) {
                val d1 = firstThrowerDistance
                val d2 = secondThrowerDistance
                // Distances within 0.005 radius units of each other (0.85 mm on a 170 mm radius)
                // count as equal, so the round stays tied.
                if (d1 != null && d2 != null && abs(d1 - d2) > 0.005f) {
                    return if (d1 < d2) currentRoundFirstThrower else currentRoundSecondThrower
                }
            }
            // Equal non-Outside categories (both 25 or both Bull) always tie, even when
            // coordinates exist.
            return null
        }

    /** True when the round is complete but no one has won. */
    val isTieBreakPending: Boolean get() = isRoundComplete && pendingWinner == null

    /** True when both players hit Outside and the distances don't decide the round. */
    val isBothOutsideTiePending: Boolean
        get() = firstThrowerHit == BullOutHit.Outside && secondThrowerHit == BullOutHit.Outside &&
            pendingWinner == null
}
