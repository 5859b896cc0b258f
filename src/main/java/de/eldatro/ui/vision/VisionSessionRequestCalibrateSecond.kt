/*
 * Bound reference that behaves exactly like the other requestCalibrate wrapper: invoke casts the
 * stored receiver to VisionSession and calls requestCalibrate.
 */
package de.eldatro.ui.vision

import de.eldatro.vision.VisionSession
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class VisionSessionRequestCalibrateSecond(t: VisionSession) : FunctionReferenceImpl(0, t, VisionSession::class.java, "requestCalibrate", "requestCalibrate()V", 0), Function0<Any?> {
    override fun invoke() { (receiver as VisionSession).requestCalibrate() }
}
