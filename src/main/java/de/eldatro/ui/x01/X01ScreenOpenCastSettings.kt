/*
 * Bound reference to openCastSettings on a TvPresentationManager; invoke casts the stored receiver
 * back to that type and calls the method.
 */
package de.eldatro.ui.x01

import de.eldatro.ui.tv.TvPresentationManager
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class X01ScreenOpenCastSettings(t: TvPresentationManager) : FunctionReferenceImpl(0, t, TvPresentationManager::class.java, "openCastSettings", "openCastSettings()V", 0), Function0<Any?> {
    override fun invoke() { (receiver as TvPresentationManager).openCastSettings() }
}
