package de.eldatro.domain.x01

/** Why the Bull-out phase is running. */
enum class BullOutReason {
    /** Bull-out at match start. */
    MatchStart,
    /** Round limit reached. */
    RoundLimitReached
}
