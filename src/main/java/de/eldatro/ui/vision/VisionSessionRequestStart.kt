/*
 * Bound reference to requestStart; invoking it casts the stored receiver to VisionSession and
 * calls requestStart with no arguments.
 */
package de.eldatro.ui.vision

import de.eldatro.vision.VisionSession
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class VisionSessionRequestStart(t: VisionSession) : FunctionReferenceImpl(0, t, VisionSession::class.java, "requestStart", "requestStart()V", 0), Function0<Any?> {
    override fun invoke() { (receiver as VisionSession).requestStart() }
}
