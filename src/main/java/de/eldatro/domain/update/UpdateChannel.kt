/*
 * Lists the update channels and resolves ids to them.
 */
package de.eldatro.domain.update

enum class UpdateChannel(val id: String, val label: String) {
    DEV("dev", "Dev"),
    STABLE("stable", "Stable");

    companion object {
        /**
         * Trims the input and ignores case; an unmatched id, blank included, falls back to DEV.
         */
        fun fromId(id: String): UpdateChannel =
            entries.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) } ?: DEV
    }
}
