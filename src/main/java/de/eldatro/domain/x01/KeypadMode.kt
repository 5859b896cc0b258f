/*
 * Enumerates the keypad modes, each carrying the label shown to users.
 */
package de.eldatro.domain.x01

enum class KeypadMode(val displayName: String) {
    AutoScoring("Auto-Scoring"),
    TurnNumpad("Turn Score"),
    SingleDart("Per Dart"),
}
