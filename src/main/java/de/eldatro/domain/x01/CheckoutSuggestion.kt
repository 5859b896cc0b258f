/*
 * Holds a suggested checkout path plus an optional alternative route.
 */
package de.eldatro.domain.x01

data class CheckoutSuggestion(
    val primaryPath: String,
    val secondaryPath: String? = null,
    val minDarts: Int = 1,
) {
    /**
     * Yields "primary (secondary)" when an alternative exists, otherwise just the primary path.
     */
    val formatted: String get() = if (secondaryPath != null) "$primaryPath ($secondaryPath)" else primaryPath
}
