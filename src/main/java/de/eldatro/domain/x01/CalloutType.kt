package de.eldatro.domain.x01

/** Callout events during X01. */
enum class CalloutType {
    /**
     * Entries carry no data. Ordinals follow declaration order, so reordering changes them.
     */
    MatchShot, GameShot, Bust, Max180, HighTon, TonFortyPlus, TonPlus
}
