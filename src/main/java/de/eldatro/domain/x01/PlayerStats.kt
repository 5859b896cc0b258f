/*
 * Holds one player's x01 score-band counts, averages and dart counts as an immutable value.
 */
package de.eldatro.domain.x01

/**
 * Counters default to zero, while best leg darts and high checkout default to null, so an unset
 * value stays distinct from zero.
 */
data class PlayerStats(
    val count80Plus: Int = 0,
    val count100Plus: Int = 0,
    val count140Plus: Int = 0,
    val count180: Int = 0,
    val matchAverage: Double = 0.0,
    val legAverage: Double = 0.0,
    val bestLegDarts: Int? = null,
    val highCheckout: Int? = null,
    val dartsThrownInLeg: Int = 0,
    val dartsThrownInMatch: Int = 0,
)
