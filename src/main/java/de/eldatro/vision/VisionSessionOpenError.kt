/*
 * Stores a failed open's message on the session, with a default text when the error has none.
 */
package de.eldatro.vision

internal suspend fun reportOpenError(session: VisionSession, err: Throwable) {
    session.openError = err.message ?: "Failed to open USB cameras"
}
