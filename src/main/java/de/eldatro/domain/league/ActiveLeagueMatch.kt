/*
 * Serializable record of one match, carrying match and tournament identifiers, a board number, and
 * both players' IDs and names.
 */
package de.eldatro.domain.league

@kotlinx.serialization.Serializable
data class ActiveLeagueMatch(
    val matchId: String,
    val tournamentId: String,
    val tournamentName: String,
    val boardNumber: Int,
    val playerAId: String,
    val playerBId: String,
    val playerAName: String,
    val playerBName: String
)
