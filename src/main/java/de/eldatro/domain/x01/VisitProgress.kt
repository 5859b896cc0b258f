package de.eldatro.domain.x01

/**
 * Immutable Verteilung eines Segment-Eingabestands auf eine X01-Aufnahme.
 */
data class VisitProgress(
    val darts: List<DartSegment>,
    val effectiveDarts: List<DartSegment>,
    val scoredPoints: Int,
    val rawScoredPoints: Int = scoredPoints,
    val remainingAfter: Int,
    val isCheckout: Boolean,
    val isBust: Boolean,
    val isVisitComplete: Boolean,
)
