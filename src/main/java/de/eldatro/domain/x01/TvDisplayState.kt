/*
 * Immutable snapshot of what a TV screen shows for a two-player X01 match: config, round text,
 * both players, chalkboard rows, current visit, bull-out and winner.
 */
package de.eldatro.domain.x01

/**
 * Only activeBullOut, isAutoScoring and activeCallout have defaults; nullable bullOutSummary and
 * matchWinnerName must still be passed explicitly, even as null.
 */
data class TvDisplayState(
    val hasActiveMatch: Boolean,
    val config: X01Config,
    val roundText: String,
    val showRoundWarning: Boolean,
    val player1: TvPlayerDisplayState,
    val player2: TvPlayerDisplayState,
    val chalkboardRows: List<ChalkboardRow>,
    val activeVisit: TvVisitState,
    val isBullOut: Boolean,
    val bullOutSummary: String?,
    val activeBullOut: BullOutState? = null,
    val matchWinnerName: String?,
    val isAutoScoring: Boolean = false,
    val activeCallout: VisitCallout? = null
)
