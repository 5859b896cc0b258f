/*
 * Stores the error's message as the session's open error, or a text naming the device's label when
 * the message is null.
 */
package de.eldatro.vision

import com.obveno.vision.protocol.LinkDevice

internal fun reportOpenError(session: VisionSession, err: Throwable, device: LinkDevice) {
    session.openError = err.message ?: "Failed to connect to ${device.label}"
}
