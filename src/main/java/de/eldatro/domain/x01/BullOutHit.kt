package de.eldatro.domain.x01

/** A player's Bull-out throw resolved into one of three categories. Order matters (rank). */
enum class BullOutHit(val rank: Int, val label: String) {
    /**
     * pendingWinner compares only rank, so reordering or renumbering changes who wins.
     */
    Outside(0, "Outside"),
    SingleBull25(1, "25"),
    Bull50(2, "Bull (50)")
}
