package de.eldatro.domain.x01

/**
 * Anzeige-Zustand eines TV-/Board-Visits.
 */
data class TvVisitState(
    val darts: List<TvDartMarker> = emptyList(),
    val visitTotal: Int = 0,
    val isBust: Boolean = false,
    val is180: Boolean = false,
    val isCheckout: Boolean = false,
    val callout: VisitCallout? = null,
)
