/*
 * Sealed set of outcomes a caller can match exhaustively with when; the data variants carry darts
 * or one bull-out throw, and the objects carry no payload.
 */
package de.eldatro.domain.x01

/**
 * Beschreibt, was die 01-Auto-Scoring-Logik auf ein Vision-Ereignis hin tun soll
 * (Live-Visit aktualisieren, Takeout/Reset-Zyklus, Bull-Out).
 */
sealed interface VisionAutoScoreAction {
    /**
     * commitImmediately defaults to false, so only the darts list is required.
     */
    data class UpdateLiveVisit(
        val darts: List<DartSegment>,
        val commitImmediately: Boolean = false,
    ) : VisionAutoScoreAction
    data object ClearUncommittedVisitOnReset : VisionAutoScoreAction
    data object CommitPendingVisitOnTakeout : VisionAutoScoreAction
    data object AdvanceNextLegOnTakeout : VisionAutoScoreAction
    data object Ignore : VisionAutoScoreAction
    /**
     * hit and throwCount must always be given, while coords and segmentLabel default to null.
     */
    data class RecordBullOutDart(
        val hit: BullOutHit,
        val throwCount: Int,
        val coords: Pair<Float, Float>? = null,
        val segmentLabel: String? = null,
    ) : VisionAutoScoreAction
    data object FinalizeBullOutRoundOnTakeout : VisionAutoScoreAction
}
