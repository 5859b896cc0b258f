package com.obveno.vision

import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.CamCalibration
import com.obveno.vision.protocol.CamOverlay

/**
 * The overlay for a calibration, computed by the native core on the caller's thread.
 *
 * `null` when the native core returns nothing, the answer can't be decoded, or it carries no lines.
 */
public val CamCalibration.overlay: CamOverlay?
    get() {
        val requestJson = wireJson.encodeToString(CamCalibration.serializer(), this)
        val responseBytes = BoardJni.camOverlay(requestJson.encodeToByteArray()) ?: return null
        // A reply that fails to decode becomes null instead of an exception.
        val overlay = runCatching { wireJson.decodeFromString(CamOverlay.serializer(), responseBytes.decodeToString()) }.getOrNull()
        // An overlay without lines is reported as no overlay.
        return overlay?.takeIf { it.lines.isNotEmpty() }
    }
