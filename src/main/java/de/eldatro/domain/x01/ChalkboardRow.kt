package de.eldatro.domain.x01

/**
 * One row as displayed in the chalkboard.
 */
data class ChalkboardRow(
    val roundIndex: Int,
    val dartCount: Int,
    /** Synthetic first row holding the initial scores. */
    val isInitialRow: Boolean = false,
    val initialScoreP1: Int = 501,
    val initialScoreP2: Int = 501,
    val p1Throw: TurnThrow? = null,
    val p2Throw: TurnThrow? = null,
    /** True when player 1's score is shown struck through. */
    val p1StrikeThrough: Boolean = false,
    /** True when player 2's score is shown struck through. */
    val p2StrikeThrough: Boolean = false
)
