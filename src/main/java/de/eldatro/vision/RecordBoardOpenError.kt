/*
 * Stores the exception message as the session's open error, or a fixed text when the message is
 * null, and always returns null.
 */
package de.eldatro.vision

import com.obveno.vision.VantageBoard

internal fun recordBoardOpenError(session: VisionSession, err: Throwable): VantageBoard? {
    session.openError = err.message ?: "Failed to create Vision board"
    return null
}
