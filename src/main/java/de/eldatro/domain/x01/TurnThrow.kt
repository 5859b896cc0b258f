/*
 * Records one player's x01 turn: its set, leg and round position, what it scored, and the
 * remaining score before and after.
 */
package de.eldatro.domain.x01

/**
 * Serializable; dartsUsed defaults to 3 and darts to empty, so a turn can exist without per-dart
 * detail.
 */
@kotlinx.serialization.Serializable
data class TurnThrow(
    val id: Long,
    val setIndex: Int,
    val legIndex: Int,
    val roundIndex: Int,
    val playerIndex: Int,
    val scored: Int,
    val rawScored: Int,
    val remainingBefore: Int,
    val remainingAfter: Int,
    val dartsUsed: Int = 3,
    val isBust: Boolean = false,
    val isCheckout: Boolean = false,
    val darts: List<DartSegment> = emptyList(),
)
