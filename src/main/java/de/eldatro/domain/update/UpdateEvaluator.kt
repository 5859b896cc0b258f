/*
 * Parses an update manifest from JSON, decides whether it beats the installed build, and compares
 * SHA-256 hex strings; it keeps no state.
 */
package de.eldatro.domain.update

import kotlinx.serialization.json.Json

object UpdateEvaluator {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun parseManifest(jsonString: String): UpdateManifest =
        json.decodeFromString(UpdateManifest.serializer(), jsonString)

    /**
     * Remote version code is strictly newer, or on the dev channel the version code is equal
     * but the git commit differs.
     */
    fun isUpdateNewer(localVersionCode: Int, localGitCommit: String, remote: UpdateManifest): Boolean {
        if (remote.versionCode > localVersionCode) return true
        // Commits are trimmed and compared ignoring case, and a blank commit on either side never
        // counts as a difference.
        if (remote.channel.equals("dev", ignoreCase = true) &&
            remote.versionCode == localVersionCode &&
            remote.gitCommit.isNotBlank() &&
            localGitCommit.isNotBlank() &&
            !remote.gitCommit.trim().equals(localGitCommit.trim(), ignoreCase = true)
        ) return true
        return false
    }

    fun verifySha256(expectedHex: String, actualHex: String): Boolean {
        val a = expectedHex.trim()
        val b = actualHex.trim()
        // A hex SHA-256 digest is 64 characters, so any other length after trimming fails; hex
        // case is ignored.
        if (a.length != 64 || b.length != 64) return false
        return a.equals(b, ignoreCase = true)
    }
}
