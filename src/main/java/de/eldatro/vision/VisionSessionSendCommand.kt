/*
 * Runs a command block against the active board, logging a warning instead of throwing when the
 * block fails.
 */
package de.eldatro.vision

import android.util.Log
import com.obveno.vision.VantageBoard

internal suspend fun sendCommand(
    block: suspend (VantageBoard) -> Unit,
    activeBoard: VantageBoard
) {
    runCatching { block(activeBoard) }.onFailure { e ->
        Log.w("VisionSession", "Board command failed: ${e.message}")
    }
}
