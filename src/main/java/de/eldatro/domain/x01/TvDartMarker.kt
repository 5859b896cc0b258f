/*
 * Describes one dart for display: index, label, points, double or triple flags, and optional
 * null-default coordinates.
 */
package de.eldatro.domain.x01

data class TvDartMarker(
    val dartIndex: Int,
    val label: String,
    val points: Int,
    val isDouble: Boolean = false,
    val isTriple: Boolean = false,
    val coordsX: Float? = null,
    val coordsY: Float? = null,
)
