package de.eldatro.domain.league

/**
 * Minimaler Satz an Daten, der im Ligamodus verwendet wird.
 */
data class LeagueTournamentSummary(
    val id: String,
    val name: String,
    val date: String,
    val status: String,
    val groupsCount: Int,
    val bestOf: Int,
    val groupBestOf: Int,
    val koBestOf: Int,
    val finalBestOf: Int,
    val mode: String,
    val withFinals: Boolean,
    val finalsMode: String,
)
