/*
 * Enumerates the out-modes, each carrying the label shown to users.
 */
package de.eldatro.domain.x01

enum class OutMode(val displayName: String) {
    Straight("Single Out"),
    Double("Double Out"),
    Master("Master Out"),
}
