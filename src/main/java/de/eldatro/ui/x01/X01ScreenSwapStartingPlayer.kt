/*
 * Bound reference to onSwapStartingPlayer; invoke casts the stored receiver to X01ViewModel and
 * calls that method without arguments.
 */
package de.eldatro.ui.x01

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class X01ScreenSwapStartingPlayer(t: X01ViewModel) : FunctionReferenceImpl(0, t, X01ViewModel::class.java, "onSwapStartingPlayer", "onSwapStartingPlayer()V", 0), Function0<Any?> {
    override fun invoke() { (receiver as X01ViewModel).onSwapStartingPlayer() }
}
