package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.setCameraSource
import com.obveno.vision.stop

internal suspend fun disconnectLinkDeviceBody(board: VantageBoard) {
    // Best-effort: a failure of either command is ignored.
    runCatching { board.setCameraSource("") }
    // Stop is still attempted if clearing the source throws.
    runCatching { board.stop() }
}
