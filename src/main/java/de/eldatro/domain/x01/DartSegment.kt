package de.eldatro.domain.x01

/**
 * Ein einzelner geworfener Dart: das getroffene Feld und dessen Multiplikator.
 *
 * [sector] liegt im Bereich 1..20, Bull = 25. [sector] == 0 bedeutet "Fehlwurf"
 * (Dart hat nichts getroffen).
 */
@kotlinx.serialization.Serializable
data class DartSegment(val sector: Int, val multiplier: Int) {

    /**
     * Punktwert des Darts; ein Fehlwurf (sector 0) ergibt immer 0.
     */
    val points: Int get() = if (sector == 0) 0 else sector * multiplier

    // Jedes getroffene Feld (sector > 0) mit x2 zaehlt als Doppel, inklusive D25.
    val isDouble: Boolean get() = sector > 0 && multiplier == 2

    // Triple-Ring (Wert 1..20): x3 = Triple. Bull x3 zaehlt nie als Triple.
    val isTriple: Boolean get() = sector in 1..20 && multiplier == 3

    // Master = Double ODER Triple.
    val isMaster: Boolean get() = isDouble || isTriple

    /**
     * Order matters. A miss reads "0" whatever its multiplier, and both bull cases come before the
     * multiplier checks, so sector 25 never gets a "T" prefix.
     */
    val label: String get() = when {
        sector == 0 -> "0"
        sector == 25 && multiplier == 2 -> "D25"
        sector == 25 -> "25"
        multiplier == 3 -> "T$sector"
        multiplier == 2 -> "D$sector"
        else -> "$sector"
    }
}
