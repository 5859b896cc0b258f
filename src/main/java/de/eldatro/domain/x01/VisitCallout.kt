/*
 * Holds the type, two text lines, score and display flags of one visit announcement.
 */
package de.eldatro.domain.x01

data class VisitCallout(
    val type: CalloutType,
    val headline: String,
    val subline: String,
    val score: Int,
    val isHighFinish: Boolean = false,
    val isStaged: Boolean = false,
)
