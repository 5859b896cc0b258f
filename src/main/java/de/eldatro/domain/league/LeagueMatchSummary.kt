/*
 * Holds one league match's players, stage, leg score, remaining points and scoring settings, and
 * turns the raw stage text and phase into a readable stage label.
 */
package de.eldatro.domain.league

import de.eldatro.domain.x01.OutMode

data class LeagueMatchSummary(
    val id: String,
    val tournamentId: String,
    val tournamentName: String,
    val playerAId: String,
    val playerBId: String,
    val playerAName: String,
    val playerBName: String,

    val phase: String,
    val stageRaw: String,
    val groupIndex: Int?,
    val roundNum: Int?,
    val boardNumber: Int?,
    val lockedBy: String?,
    val status: String,

    val legsA: Int,
    val legsB: Int,
    val remA: Int,
    val remB: Int,
    val legNumber: Int,
    val bestOfLegs: Int,

    val baseScore: Int,
    val outMode: OutMode,
    val isLive: Boolean
) {
    /**
     * Branches are tried top to bottom, so "sf1" and "sf2" win before the generic "sf". Stage
     * checks ignore case, but phase checks need an exact lowercase match. A group index of 0 or
     * below is clamped, so it also gives 'A'.
     */
    val stageDisplayLabel: String
        get() = when {
            // Gruppe 1 -> 'A', fehlender Index zählt als Gruppe 1
            stageRaw.equals("group", true) || phase == "group" ->
                "Group ${'A' + ((groupIndex ?: 1) - 1).coerceAtLeast(0)}"
            stageRaw.equals("sf1", true) -> "Semi-Final 1"
            stageRaw.equals("sf2", true) -> "Semi-Final 2"
            stageRaw.equals("sf", true) || phase == "sf" -> "Semi-Final"
            stageRaw.equals("qf", true) || phase == "qf" -> "Quarter-Final"
            stageRaw.equals("final", true) || phase == "final" -> "Final"
            stageRaw.equals("third", true) -> "3rd Place"
            // "place5" becomes "Place 5/6", while a non-numeric suffix such as "placeX" falls back
            // to "PLACEX".
            stageRaw.startsWith("place", true) ->
                stageRaw.substring("place".length).toIntOrNull()?.let { "Place $it/${it + 1}" }
                    ?: stageRaw.uppercase()

            else -> stageRaw.replaceFirstChar { it.uppercase() }
        }
}
