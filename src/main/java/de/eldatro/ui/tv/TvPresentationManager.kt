/*
 * Watches the system's displays and keeps at most one scoreboard presentation on a non-default
 * display, while exposing Compose state about the connection to the UI. start registers the
 * listener and syncs once, and stop unregisters and dismisses. Display callbacks and the user
 * toggle all funnel into updateDisplayState, which picks a target display, refreshes the
 * observable state and recreates the presentation only when the target's id differs from the
 * current one. activePresentation is the single piece of mutable window state and is nulled
 * whenever a dismissal runs.
 */
package de.eldatro.ui.tv

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.provider.Settings
import android.util.Log
import android.view.Display
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.eldatro.MainActivity
import de.eldatro.ui.x01.X01ViewModel
import de.eldatro.vision.VisionSession

class TvPresentationManager(
    private val activity: MainActivity,
    private val viewModel: X01ViewModel,
    private val visionSession: VisionSession?
) : DisplayManager.DisplayListener {

    private val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var activePresentation: TvScoreboardPresentation? = null

    /**
     * Observable Compose state with private setters, so only display events and the toggle can
     * change it; this stays true while a display is present even when the presentation is switched
     * off.
     */
    var isTvConnected by mutableStateOf(false)
        private set
    var connectedDisplayName by mutableStateOf<String?>(null)
        private set
    /**
     * Starts true, so a connected display gets the scoreboard as soon as start runs.
     */
    var tvPresentationEnabled by mutableStateOf(true)
        private set

    fun start() {
        displayManager.registerDisplayListener(this, null)
        // Initial sync so a display that was already attached before registration is picked up
        // without waiting for a callback.
        updateDisplayState()
    }

    fun stop() {
        displayManager.unregisterDisplayListener(this)
        dismissPresentation()
    }

    fun dismissPresentation() {
        // A failing dismiss is only logged, and the reference is cleared anyway, so the next
        // update always builds a fresh presentation.
        activePresentation?.let { presentation ->
            runCatching { presentation.dismiss() }
                .onFailure { Log.w(TAG, "Error dismissing presentation", it) }
        }
        activePresentation = null
    }

    fun toggleTvPresentationEnabled() {
        tvPresentationEnabled = !tvPresentationEnabled
        updateDisplayState()
    }

    // Falls back from Cast settings to Wi-Fi settings to the main settings screen.
    fun openCastSettings() {
        val castFailure = runCatching {
            activity.startActivity(Intent(Settings.ACTION_CAST_SETTINGS))
        }.exceptionOrNull()
        // Each step runs only if the previous launch threw: a successful launch yields a null
        // exception and ends the chain, so the warning is logged only when all three launches
        // fail, with the last exception.
        castFailure?.let {
            runCatching {
                activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
        }?.exceptionOrNull()?.let {
            runCatching {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }.exceptionOrNull()
        }?.let {
            Log.w(TAG, "Failed to launch Cast or Wi-Fi settings", it)
        }
    }

    // Prefers a presentation display, otherwise any non-default display.
    private fun findSecondaryDisplay(): Display? {
        val presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        // Example: if no display is in the presentation category but a display with id 2 exists,
        // the fallback over all displays returns that one; the default display is never chosen.
        return presentationDisplays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
            ?: displayManager.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    private fun updateDisplayState() {
        val secondaryDisplay = findSecondaryDisplay()
        isTvConnected = secondaryDisplay != null
        connectedDisplayName = secondaryDisplay?.name

        if (secondaryDisplay != null && tvPresentationEnabled) {
            // Skips recreation when the same display is already showing, so repeated events do not
            // flicker; with no active presentation the null id never matches and a new one is
            // created.
            if (activePresentation?.display?.displayId != secondaryDisplay.displayId) {
                dismissPresentation()
                try {
                    val newPresentation = TvScoreboardPresentation(
                        activity = activity,
                        display = secondaryDisplay,
                        viewModel = viewModel,
                        visionSession = visionSession
                    )
                    newPresentation.show()
                    activePresentation = newPresentation
                    Log.i(TAG, "Attached TvScoreboardPresentation to ${secondaryDisplay.name} (id=${secondaryDisplay.displayId})")
                } catch (exception: Throwable) {
                    Log.e(TAG, "Failed to show secondary presentation on display ${secondaryDisplay.name}", exception)
                    activePresentation = null
                }
            }
        } else {
            dismissPresentation()
        }
    }

    override fun onDisplayAdded(displayId: Int) {
        Log.i(TAG, "Display added: id=$displayId")
        updateDisplayState()
    }

    override fun onDisplayRemoved(displayId: Int) {
        Log.i(TAG, "Display removed: id=$displayId")
        // Drops the presentation on the removed display before the resync looks for another
        // display.
        if (activePresentation?.display?.displayId == displayId) {
            dismissPresentation()
        }
        updateDisplayState()
    }

    override fun onDisplayChanged(displayId: Int) {
        // Changes on other displays are ignored; only the display currently showing the scoreboard
        // triggers a resync.
        if (activePresentation?.display?.displayId == displayId) {
            updateDisplayState()
        }
    }
}
