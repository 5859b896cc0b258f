/*
 * Bundles both players' remaining scores, the active visit's progress, its bust and checkout
 * flags, and optional per-player checkout suggestions.
 */
package de.eldatro.domain.x01

data class LiveScoreDisplay(
    val p1Remaining: Int,
    val p2Remaining: Int,
    val activeVisitScored: Int,
    val activeVisitDartsCount: Int,
    val isVisitBust: Boolean,
    val isVisitCheckout: Boolean,
    val p1Checkout: CheckoutSuggestion?,
    val p2Checkout: CheckoutSuggestion?,
)
