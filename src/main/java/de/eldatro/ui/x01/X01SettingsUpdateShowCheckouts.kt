/*
 * One-argument bound reference: invoke casts the stored receiver to X01ViewModel and passes the
 * Boolean to updateShowCheckouts.
 */
package de.eldatro.ui.x01

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class X01SettingsUpdateShowCheckouts(t: X01ViewModel) : FunctionReferenceImpl(1, t, X01ViewModel::class.java, "updateShowCheckouts", "updateShowCheckouts(Z)V", 0), Function1<Boolean, Any?> {
    override fun invoke(p1: Boolean) { (receiver as X01ViewModel).updateShowCheckouts(p1) }
}
