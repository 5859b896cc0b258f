package de.eldatro.domain.x01

/**
 * Configuration for an X01 match.
 */
@kotlinx.serialization.Serializable
data class X01Config(
    val baseScore: Int = 501,
    val inMode: InMode = InMode.Straight,
    val outMode: OutMode = OutMode.Double,
    val formatMode: MatchFormatMode = MatchFormatMode.BestOf,
    val legs: Int = 5,
    val sets: Int = 1,
    val player1Name: String = "Home",
    val player2Name: String = "Away",
    val bullOutBeforeMatch: Boolean = false,
    val maxRounds: Int? = 17  // null = unlimited rounds
) {
    /**
     * Returns the maximum number of darts allowed per leg.
     * Returns null if rounds are not limited.
     */
    val maxDartsPerLeg: Int?
        get() = maxRounds?.times(3)
    
    /**
     * How many legs a player needs to win to win a set.
     */
    val legsNeededToWinSet: Int
        get() = when (formatMode) {
            // Strict majority of legs: 5 gives 3, and an even count such as 4 also gives 3, so a
            // 2–2 split cannot end the set.
            MatchFormatMode.BestOf -> (legs / 2) + 1
            MatchFormatMode.FirstTo -> legs
        }
    
    /**
     * How many sets a player needs to win to win the match.
     */
    val setsNeededToWinMatch: Int
        get() = when (formatMode) {
            // Same majority rule for sets: 3 sets need 2, and with the default of 1 set, winning
            // that one set wins the match.
            MatchFormatMode.BestOf -> (sets / 2) + 1
            MatchFormatMode.FirstTo -> sets
        }
    
    /**
     * Whether the match is in sets mode (sets > 1).
     */
    val isSetsMode: Boolean
        get() = sets > 1
    
    /**
     * Generates a format summary string for display.
     */
    val formatSummary: String
        get() {
            val format = formatMode.displayName
            return if (isSetsMode) {
                "$format $sets Sets ($legs Legs)"
            } else {
                "$format $legs ${if (legs == 1) "Leg" else "Legs"}"
            }
        }
    
    /**
     * Generates a rules summary string for display.
     */
    val rulesSummary: String
        get() {
            val parts = mutableListOf<String>()
            if (inMode != InMode.Straight) {
                parts.add(inMode.displayName)
            }
            parts.add(outMode.displayName)
            // Rounds are shown as darts, three per round, so the default 17 rounds reads "Max
            // 51d". Nothing is added when rounds are unlimited.
            maxRounds?.let { parts.add("Max ${it * 3}d") }
            return parts.joinToString(" • ")
        }
}
