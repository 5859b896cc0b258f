/*
 * Answers darts questions about a remaining score under three out modes: whether a turn score or
 * finish is possible, how few darts a finish needs, and which checkout path to suggest. Three
 * fixed score sets and one double-out path table feed every method, and nothing changes after
 * initialization. isFinishPossible gates minimumFinishDarts, which in turn gates both suggestion
 * methods, so an unfinishable score yields null before any table lookup. Master and straight out
 * reuse the double-out table and add only their own one-dart trebles, doubles and singles, plus
 * hard-coded three-treble paths for scores the table leaves out.
 */
package de.eldatro.domain.x01

object X01Checkouts {

    /**
     * Turn scores inside 0..180 that are treated as unreachable; isImpossibleTurnScore adds
     * everything outside that range, and straight out uses this set as its bogeys.
     */
    private val IMPOSSIBLE_TURN_SCORES = setOf(163, 166, 169, 172, 173, 175, 176, 178, 179)
    /**
     * Scores up to 170 that double out cannot finish; none of them has a DOUBLE_OUT_TABLE entry,
     * and isValidTurnScoreInput also uses them to limit an unopened double-in turn.
     */
    private val DOUBLE_OUT_BOGEY_SCORES = setOf(159, 162, 163, 165, 166, 168, 169)
    /**
     * Holds the same values as IMPOSSIBLE_TURN_SCORES, so master out finishes every other score
     * from 2 to 180, including 171, 174, 177 and 180.
     */
    private val MASTER_OUT_BOGEY_SCORES = setOf(163, 166, 169, 172, 173, 175, 176, 178, 179)

    // Remaining score -> preferred checkout path, optionally followed by an alternative
    private val DOUBLE_OUT_TABLE: Map<Int, List<String>> = mapOf(
        170 to listOf("T20 T20 D25"),
        167 to listOf("T20 T19 D25"),
        164 to listOf("T20 T18 D25", "T19 T19 D25"),
        161 to listOf("T20 T17 D25"),
        160 to listOf("T20 T20 D20"),
        158 to listOf("T20 T20 D19"),
        157 to listOf("T20 T19 D20"),
        156 to listOf("T20 T20 D18"),
        155 to listOf("T20 T19 D19"),
        154 to listOf("T20 T18 D20", "T19 T19 D20"),
        153 to listOf("T20 T19 D18"),
        152 to listOf("T20 T20 D16"),
        151 to listOf("T20 T17 D20", "T19 T18 D20"),
        150 to listOf("T20 T18 D18", "T19 T19 D18"),
        149 to listOf("T20 T19 D16"),
        148 to listOf("T20 T16 D20", "T20 T20 D14"),
        147 to listOf("T20 T17 D18", "T19 T18 D18"),
        146 to listOf("T20 T18 D16", "T19 T19 D16"),
        145 to listOf("T20 T15 D20", "T20 T19 D14"),
        144 to listOf("T20 T20 D12"),
        143 to listOf("T20 T17 D16", "T19 T18 D16"),
        142 to listOf("T20 T14 D20", "T19 T19 D14"),
        141 to listOf("T20 T19 D12"),
        140 to listOf("T20 T20 D10"),
        139 to listOf("T19 T14 D20", "T20 T13 D20"),
        138 to listOf("T20 T18 D12", "T19 T19 D12"),
        137 to listOf("T20 T19 D10"),
        136 to listOf("T20 T20 D8"),
        135 to listOf("T20 T17 D12", "25 T20 D25"),
        134 to listOf("T20 T14 D16", "T20 T16 D13"),
        133 to listOf("T20 T19 D8"),
        132 to listOf("25 T19 D25", "T20 T16 D12"),
        131 to listOf("T20 T13 D16", "T19 T14 D16"),
        130 to listOf("T20 T20 D5", "T20 20 D25"),
        129 to listOf("T19 T16 D12", "T20 T19 D6"),
        128 to listOf("T18 T14 D16", "T20 T18 D7"),
        127 to listOf("T20 T17 D8", "T20 17 D25"),
        126 to listOf("T19 T19 D6", "T19 19 D25"),
        125 to listOf("25 T20 D20", "T18 T13 D16"),
        124 to listOf("T20 T16 D8", "T20 14 D25"),
        123 to listOf("T19 T16 D9", "T19 16 D25"),
        122 to listOf("T18 T20 D4", "T18 18 D25"),
        121 to listOf("T20 T11 D14", "T20 11 D25"),
        120 to listOf("T20 20 D20"),
        119 to listOf("T19 T12 D13", "T19 12 D25"),
        118 to listOf("T20 18 D20"),
        117 to listOf("T20 17 D20"),
        116 to listOf("T20 16 D20", "T19 19 D20"),
        115 to listOf("T20 15 D20", "T19 18 D20"),
        114 to listOf("T20 14 D20", "T19 17 D20"),
        113 to listOf("T20 13 D20", "T19 16 D20"),
        112 to listOf("T20 12 D20", "T20 20 D16"),
        111 to listOf("T20 19 D16", "T19 14 D20"),
        110 to listOf("T20 18 D16", "T20 D25"),
        109 to listOf("T20 17 D16", "T19 12 D20"),
        108 to listOf("T20 16 D16", "T19 19 D16"),
        107 to listOf("T19 18 D16", "T19 D25"),
        106 to listOf("T20 14 D16", "T20 6 D20"),
        105 to listOf("T20 13 D16", "T19 8 D20"),
        104 to listOf("T18 18 D16", "T18 D25"),
        103 to listOf("T20 11 D16", "T19 6 D20"),
        102 to listOf("T20 10 D16"),
        101 to listOf("T20 9 D16", "T17 D25"),
        100 to listOf("T20 D20"),
        99 to listOf("T19 10 D16"),
        98 to listOf("T20 D19"),
        97 to listOf("T19 D20"),
        96 to listOf("T20 D18"),
        95 to listOf("T19 D19", "25 20 D25"),
        94 to listOf("T18 D20"),
        93 to listOf("T19 D18"),
        92 to listOf("T20 D16"),
        91 to listOf("T17 D20"),
        90 to listOf("T20 D15", "T18 D18"),
        89 to listOf("T19 D16"),
        88 to listOf("T20 D14"),
        87 to listOf("T17 D18"),
        86 to listOf("T18 D16"),
        85 to listOf("T15 D20", "T19 D14"),
        84 to listOf("T20 D12", "T16 D18"),
        83 to listOf("T17 D16"),
        82 to listOf("D25 D16", "T14 D20"),
        81 to listOf("T19 D12", "T15 D18"),
        80 to listOf("T20 D10", "D20 D20"),
        79 to listOf("T19 D11", "T13 D20"),
        78 to listOf("T18 D12"),
        77 to listOf("T19 D10"),
        76 to listOf("T20 D8", "T16 D14"),
        75 to listOf("T17 D12", "25 D25"),
        74 to listOf("T14 D16", "T16 D13"),
        73 to listOf("T19 D8"),
        72 to listOf("T16 D12", "T20 D6"),
        71 to listOf("T13 D16", "T19 D7"),
        70 to listOf("T18 D8", "T20 D5"),
        69 to listOf("T19 D6", "T15 D12"),
        68 to listOf("T20 D4", "T16 D10"),
        67 to listOf("T17 D8", "T9 D20"),
        66 to listOf("T10 D18", "T14 D12"),
        65 to listOf("25 D20", "T19 D4"),
        64 to listOf("T16 D8"),
        63 to listOf("T13 D12", "T17 D6"),
        62 to listOf("T10 D16", "T12 D13"),
        61 to listOf("25 D18", "T15 D8"),
        60 to listOf("20 D20"),
        59 to listOf("19 D20"),
        58 to listOf("18 D20"),
        57 to listOf("17 D20"),
        56 to listOf("16 D20"),
        55 to listOf("15 D20"),
        54 to listOf("14 D20"),
        53 to listOf("13 D20"),
        52 to listOf("20 D16", "12 D20"),
        51 to listOf("19 D16", "11 D20"),
        50 to listOf("D25", "18 D16"),
        49 to listOf("17 D16", "9 D20"),
        48 to listOf("16 D16", "8 D20"),
        47 to listOf("15 D16", "7 D20"),
        46 to listOf("14 D16", "6 D20"),
        45 to listOf("13 D16", "5 D20"),
        44 to listOf("12 D16", "4 D20"),
        43 to listOf("11 D16", "3 D20"),
        42 to listOf("10 D16", "6 D18"),
        41 to listOf("9 D16"),
        40 to listOf("D20"),
        39 to listOf("7 D16", "3 D18"),
        38 to listOf("D19"),
        37 to listOf("5 D16"),
        36 to listOf("D18"),
        35 to listOf("3 D16"),
        34 to listOf("D17"),
        33 to listOf("1 D16", "17 D8"),
        32 to listOf("D16"),
        31 to listOf("15 D8"),
        30 to listOf("D15"),
        29 to listOf("13 D8"),
        28 to listOf("D14"),
        27 to listOf("19 D4", "11 D8"),
        26 to listOf("D13"),
        25 to listOf("9 D8", "17 D4"),
        24 to listOf("D12"),
        23 to listOf("7 D8"),
        22 to listOf("D11"),
        21 to listOf("5 D8"),
        20 to listOf("D10"),
        19 to listOf("3 D8"),
        18 to listOf("D9"),
        17 to listOf("1 D8", "9 D4"),
        16 to listOf("D8"),
        15 to listOf("7 D4"),
        14 to listOf("D7"),
        13 to listOf("5 D4"),
        12 to listOf("D6"),
        11 to listOf("3 D4"),
        10 to listOf("D5"),
        9 to listOf("1 D4"),
        8 to listOf("D4"),
        7 to listOf("3 D2"),
        6 to listOf("D3"),
        5 to listOf("1 D2"),
        4 to listOf("D2"),
        3 to listOf("1 D1"),
        2 to listOf("D1"),
    )

    // Number of darts in a whitespace-separated path such as "T20 T20 D25"
    private fun String.dartCount(): Int = trim().split(Regex("\\s+")).size

    /**
     * Returns null when the score has no table entry and an empty list when entries exist but none
     * is short enough; both callers treat either case as no fit.
     */
    private fun fittingPaths(score: Int, dartsInHand: Int): List<String>? =
        DOUBLE_OUT_TABLE[score]?.filter { it.dartCount() <= dartsInHand }

    /**
     * Out-of-range values count as impossible here, so isValidTurnScoreInput rejects negative
     * entries and anything above 180 with this one check.
     */
    fun isImpossibleTurnScore(score: Int): Boolean =
        score < 0 || score > 180 || score in IMPOSSIBLE_TURN_SCORES

    /**
     * Straight out has no finishing restriction, so its bogeys are just the turn scores that
     * cannot be thrown at all.
     */
    fun isBogeyNumber(score: Int, outMode: OutMode): Boolean = when (outMode) {
        OutMode.Double -> score in DOUBLE_OUT_BOGEY_SCORES
        OutMode.Master -> score in MASTER_OUT_BOGEY_SCORES
        OutMode.Straight -> score in IMPOSSIBLE_TURN_SCORES
    }

    /**
     * Lower bounds follow the smallest finish: 2 (D1) for double and master out, 1 for straight;
     * double out stops at 170 (T20 T20 D25), while master and straight out reach 180.
     */
    fun isFinishPossible(score: Int, outMode: OutMode): Boolean = when (outMode) {
        OutMode.Double -> score in 2..170 && score !in DOUBLE_OUT_BOGEY_SCORES
        OutMode.Master -> score in 2..180 && score !in MASTER_OUT_BOGEY_SCORES
        OutMode.Straight -> score in 1..180 && score !in IMPOSSIBLE_TURN_SCORES
    }

    /**
     * Returns null for unfinishable scores so callers can chain with ?:, otherwise 1, 2 or 3 from
     * the first matching rule; in each condition && binds tighter than ||.
     */
    fun minimumFinishDarts(score: Int, outMode: OutMode): Int? {
        if (!isFinishPossible(score, outMode)) return null
        return when (outMode) {
            OutMode.Double -> when {
                // One dart: the bull (50) or a double from D1 to D20.
                score == 50 || score in 2..40 && score % 2 == 0 -> 1
                // Two darts: every score 3..100 except 99, plus four scores a treble and the bull
                // reach, e.g. 104 = T18 D25; the rest, such as 99 or 105, need three.
                score in setOf(110, 107, 104, 101) || score in 3..100 && score != 99 -> 2
                else -> 3
            }
            OutMode.Master -> when {
                // Master out also closes on a treble, so multiples of 3 up to 60 finish in one
                // dart, e.g. 57 as T19.
                score == 50 || score in 2..40 && score % 2 == 0 || score in 3..60 && score % 3 == 0 -> 1
                // Two darts reach everything up to 110 except 103, 106 and 109, plus the four sums
                // of two trebles, e.g. 117 = T20 T19.
                score <= 110 && score !in setOf(103, 106, 109) || score in setOf(111, 114, 117, 120) -> 2
                else -> 3
            }
            OutMode.Straight -> when {
                // Straight out also finishes on any single segment, so 1..20 and 25 join the
                // double and treble cases.
                score in 1..20 || score == 25 || score == 50 ||
                    (score in 2..40 && score % 2 == 0) || (score in 3..60 && score % 3 == 0) -> 1
                score <= 110 && score !in setOf(103, 106, 109) || score in setOf(111, 114, 117, 120) -> 2
                else -> 3
            }
        }
    }

    /**
     * A dart count outside 1..3 or an unfinishable score gives false; e.g. double out 99 needs 3
     * darts, so darts = 2 gives false.
     */
    fun isFinishInDartsPossible(score: Int, darts: Int, outMode: OutMode): Boolean {
        if (darts !in 1..3) return false
        val minDarts = minimumFinishDarts(score, outMode) ?: return false
        return darts >= minDarts
    }

    /**
     * Defaults assume straight in and an opened leg, so only the out mode matters unless double in
     * is passed with hasOpenedIn false.
     */
    fun isValidTurnScoreInput(
        score: Int,
        remaining: Int,
        outMode: OutMode,
        inMode: InMode = InMode.Straight,
        hasOpenedIn: Boolean = true,
    ): Boolean {
        // A zero turn passes before any other check, whatever the remaining score or modes.
        if (score == 0) return true
        if (isImpossibleTurnScore(score)) return false
        // A score above the remaining total is rejected here rather than reaching the out-mode
        // checks.
        if (score > remaining) return false
        // An unopened double-in turn reuses the double-out limits: 1, anything above 170 and the
        // double-out bogeys are refused.
        if (!hasOpenedIn && inMode == InMode.Double &&
            (score > 170 || score in DOUBLE_OUT_BOGEY_SCORES || score == 1)
        ) {
            return false
        }
        // A turn leaving 0 is valid only if the remaining score is itself a finish, e.g. double
        // out with 169 left refuses 169; leaving 1 is allowed only in straight out, since neither
        // a double nor a treble can score 1.
        val after = remaining - score
        return when (after) {
            0 -> isFinishPossible(remaining, outMode)
            1 -> outMode == OutMode.Straight
            else -> true
        }
    }

    /**
     * Pairs the first path as primary with the second, if any, as alternative, plus the minimum
     * dart count; null for unfinishable scores.
     */
    fun getCheckoutSuggestion(score: Int, outMode: OutMode): CheckoutSuggestion? {
        if (!isFinishPossible(score, outMode)) return null
        val minDarts = minimumFinishDarts(score, outMode) ?: return null
        return when (outMode) {
            OutMode.Double -> {
                // Every finishable double-out score has an entry, since the table spans 2..170
                // minus exactly the double-out bogeys.
                val paths = DOUBLE_OUT_TABLE[score] ?: return null
                CheckoutSuggestion(paths.first(), paths.getOrNull(1), minDarts)
            }
            OutMode.Master -> {
                val doublePaths = DOUBLE_OUT_TABLE[score]
                when {
                    // Multiples of 3 up to 60 finish on one treble, e.g. 60 gives "T20" with the
                    // table's "20 D20" as alternative; the alternative is dropped if it equals the
                    // treble.
                    score in 3..60 && score % 3 == 0 -> {
                        val triple = "T${score / 3}"
                        val double = doublePaths?.firstOrNull()?.takeIf { it != triple }
                        CheckoutSuggestion(triple, double, 1)
                    }
                    // Other scores up to 170 reuse the double-out paths, which also end validly
                    // under master out.
                    doublePaths != null -> CheckoutSuggestion(doublePaths.first(), doublePaths.getOrNull(1), minDarts)
                    else -> CheckoutSuggestion(
                        when (score) {
                            // Finishable scores missing from the table all take three trebles,
                            // e.g. 171 = 60 + 57 + 54.
                            159 -> "T20 T19 T14"
                            162 -> "T20 T20 T14"
                            165 -> "T20 T19 T16"
                            168 -> "T20 T20 T16"
                            171 -> "T20 T19 T18"
                            174 -> "T20 T20 T18"
                            177 -> "T20 T20 T19"
                            180 -> "T20 T20 T20"
                            else -> "T20"
                        },
                        null,
                        minDarts,
                    )
                }
            }
            OutMode.Straight -> {
                val path = when {
                    // A single segment finishes straight out in one dart, so 1..20 appear as the
                    // bare number and 25 as the outer bull.
                    score in 1..20 -> score.toString()
                    score == 25 -> "25"
                    // Scores the table leaves out (bogeys, 171 to 180) take master out's three
                    // triples, e.g. 180 gives "T20 T20 T20"; master out finishes every one of them.
                    else -> DOUBLE_OUT_TABLE[score]?.firstOrNull()
                        ?: getCheckoutSuggestion(score, OutMode.Master)!!.primaryPath
                }
                // Straight out never gets an alternative path.
                CheckoutSuggestion(path, null, minDarts)
            }
        }
    }

    /**
     * Narrows the suggestion to what fits the darts still in hand; null when the count is outside
     * 1..3, the score cannot be finished, or it needs more darts than remain.
     */
    fun getCheckoutSuggestionForDartsInHand(
        score: Int,
        outMode: OutMode,
        dartsInHand: Int,
    ): CheckoutSuggestion? {
        if (dartsInHand !in 1..3) return null
        if (!isFinishPossible(score, outMode)) return null
        val minDarts = minimumFinishDarts(score, outMode) ?: return null
        if (minDarts > dartsInHand) return null
        // With three darts every listed path fits, so the full suggestion is returned unchanged.
        if (dartsInHand == 3) return getCheckoutSuggestion(score, outMode)
        return when (outMode) {
            OutMode.Double -> {
                // Keeps only table paths short enough, e.g. 110 with two darts drops "T20 18 D16"
                // and suggests "T20 D25" with no alternative.
                val fitting = fittingPaths(score, dartsInHand) ?: return null
                if (fitting.isEmpty()) null
                else CheckoutSuggestion(fitting.first(), fitting.getOrNull(1), minDarts)
            }
            OutMode.Master -> {
                if (dartsInHand == 1) {
                    when {
                        // The treble is checked before the doubles, so 6 becomes "T2" rather than
                        // "D3" and 24 "T8" rather than "D12".
                        score in 3..60 && score % 3 == 0 -> CheckoutSuggestion("T${score / 3}", null, 1)
                        score == 50 -> CheckoutSuggestion("D25", null, 1)
                        score in 2..40 && score % 2 == 0 -> CheckoutSuggestion("D${score / 2}", null, 1)
                        else -> null
                    }
                } else {
                    // Two or fewer darts use the double-out table only; when no listed path is
                    // short enough, the result is null.
                    fittingPaths(score, dartsInHand)?.takeIf { it.isNotEmpty() }
                        ?.let { CheckoutSuggestion(it.first(), it.getOrNull(1), minDarts) }
                }
            }
            OutMode.Straight -> {
                if (dartsInHand == 1) {
                    val path = when {
                        // Checks run from single through double to treble, so 20 is shown as "20",
                        // 40 as "D20" and 60 as "T20".
                        score in 1..20 -> score.toString()
                        score == 25 -> "25"
                        score == 50 -> "D25"
                        score in 2..40 && score % 2 == 0 -> "D${score / 2}"
                        score in 3..60 && score % 3 == 0 -> "T${score / 3}"
                        else -> null
                    }
                    path?.let { CheckoutSuggestion(it, null, 1) }
                } else {
                    // A missing or empty fit falls through to the full suggestion, which is kept
                    // only if its primary path fits; e.g. 1 has no table entry, so two darts give
                    // "1".
                    fittingPaths(score, dartsInHand)?.takeIf { it.isNotEmpty() }
                        ?.let { CheckoutSuggestion(it.first(), it.getOrNull(1), minDarts) }
                        ?: getCheckoutSuggestion(score, outMode)?.takeIf { s ->
                            s.primaryPath.dartCount() <= dartsInHand
                        }
                }
            }
        }
    }
}
