/*
 * Enumerates the match formats, each carrying the label shown to users.
 */
package de.eldatro.domain.x01

enum class MatchFormatMode(val displayName: String) {
    BestOf("Best of"),
    FirstTo("First to"),
}
