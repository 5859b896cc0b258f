package de.eldatro.ui.x01

/**
 * Pending question how many darts (between minDarts and maxDarts) were
 * used to check out the given score.
 */
data class PendingCheckoutPrompt(val score: Int, val minDarts: Int, val maxDarts: Int = 3)
