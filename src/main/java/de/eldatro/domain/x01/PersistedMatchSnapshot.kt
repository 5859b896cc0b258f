/*
 * Serializable snapshot pairing the match state with an active-match flag and an optional league
 * match.
 */
package de.eldatro.domain.x01

import de.eldatro.domain.league.ActiveLeagueMatch

/**
 * Because activeLeagueMatch defaults to null, encoded data without that field still decodes.
 */
@kotlinx.serialization.Serializable
data class PersistedMatchSnapshot(
    val hasActiveMatch: Boolean,
    val matchState: X01MatchState,
    val activeLeagueMatch: ActiveLeagueMatch? = null,
)
