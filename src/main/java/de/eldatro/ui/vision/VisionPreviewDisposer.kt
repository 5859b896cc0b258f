package de.eldatro.ui.vision

import androidx.compose.runtime.DisposableEffectResult
import de.eldatro.vision.VisionSession

// Turns the session's preview off when the effect is disposed.
class VisionPreviewDisposer(
    private val visionSession: VisionSession,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, before any restart.
     */
    override fun dispose() {
        visionSession.setPreviewActive(false)
    }
}
