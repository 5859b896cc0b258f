/*
 * One player's TV panel as built by TvDisplayStateMapper: live remaining score, set and leg
 * counts, turn flags, checkout hints and statistics.
 */
package de.eldatro.domain.x01

data class TvPlayerDisplayState(
    val playerIndex: Int,
    val name: String,
    val score: Int,
    val setsWon: Int,
    val legsWon: Int,
    val isActive: Boolean,
    val isLegStarter: Boolean,
    val checkoutPath: String?,
    val isFinishable: Boolean,
    val isBogey: Boolean,
    val stagedDeduction: Int?,
    val stats: PlayerStats,
)
