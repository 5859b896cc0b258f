/*
 * Bound reference with the same target as X01ScreenSwapStartingPlayer: invoke casts the receiver
 * to X01ViewModel and calls onSwapStartingPlayer.
 */
package de.eldatro.ui.x01

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class X01ScreenSwapStartingPlayerAlt(t: X01ViewModel) : FunctionReferenceImpl(0, t, X01ViewModel::class.java, "onSwapStartingPlayer", "onSwapStartingPlayer()V", 0), Function0<Any?> {
    override fun invoke() { (receiver as X01ViewModel).onSwapStartingPlayer() }
}
