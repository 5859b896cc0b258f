/*
 * Enumerates the in-modes, each carrying the label shown to users.
 */
package de.eldatro.domain.x01

enum class InMode(val displayName: String) {
    Straight("Single In"),
    Double("Double In"),
    Master("Master In"),
}
