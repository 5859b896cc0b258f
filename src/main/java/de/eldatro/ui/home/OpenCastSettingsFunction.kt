/*
 * Adapts a TvPresentationManager into a no-argument function whose every call opens its cast
 * settings.
 */
package de.eldatro.ui.home

import de.eldatro.ui.tv.TvPresentationManager

// Bound reference to TvPresentationManager.openCastSettings.
private class OpenCastSettingsFunction(
    private val manager: TvPresentationManager,
) : () -> Unit {

    override fun invoke() = manager.openCastSettings()
}
