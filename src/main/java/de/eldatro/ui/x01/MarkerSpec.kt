/*
 * Describes one player's marker for a BullOutHit; coords and distMm are nullable, so a marker may
 * lack a position or a distance.
 */
package de.eldatro.ui.x01

import androidx.compose.ui.graphics.Color
import de.eldatro.domain.x01.BullOutHit

data class MarkerSpec(
    val playerIdx: Int,
    val name: String,
    val hit: BullOutHit,
    val coords: Pair<Float, Float>?,
    val distMm: Double?,
    val color: Color,
)
