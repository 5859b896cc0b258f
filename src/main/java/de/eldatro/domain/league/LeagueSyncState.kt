package de.eldatro.domain.league

/**
 * Sync‑Status für den Ligamodus.
 */
sealed interface LeagueSyncState {

    data object Idle : LeagueSyncState

    data object Loading : LeagueSyncState

    data class Loaded(
        val activeTournament: LeagueTournamentSummary?,
        val openMatches: List<LeagueMatchSummary>,
        val players: Map<String, String>,
        val lastUpdatedMs: Long,
    ) : LeagueSyncState {

        /**
         * Offene Matches, die für ein bestimmtes Board vorgesehen sind.
         *
         * @param boardNumber 1–6
         */
        fun matchesForBoard(boardNumber: Int): List<LeagueMatchSummary> {
            // Board numbers outside 1..6 yield nothing, even if a match carries one.
            if (boardNumber !in 1..6) return emptyList()
            return openMatches.filter { it.boardNumber == boardNumber }
        }

        /**
         * Offene Matches ohne festes Board oder für ein anderes Board.
         */
        fun unassignedOrOtherMatches(boardNumber: Int): List<LeagueMatchSummary> {
            // A board outside 1..6 gets every open match here, whereas matchesForBoard returns
            // none.
            if (boardNumber !in 1..6) return openMatches
            // Matches with a null board count as unassigned and are always included.
            return openMatches.filter { it.boardNumber == null || it.boardNumber != boardNumber }
        }
    }

    data class Error(val message: String) : LeagueSyncState
}
