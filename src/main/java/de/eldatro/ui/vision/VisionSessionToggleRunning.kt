/*
 * Bound reference to toggleRunning; each invoke casts the stored receiver to VisionSession and
 * calls toggleRunning, passing no arguments.
 */
package de.eldatro.ui.vision

import de.eldatro.vision.VisionSession
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class VisionSessionToggleRunning(t: VisionSession) : FunctionReferenceImpl(0, t, VisionSession::class.java, "toggleRunning", "toggleRunning()V", 0), Function0<Any?> {
    override fun invoke() { (receiver as VisionSession).toggleRunning() }
}
