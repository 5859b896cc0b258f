package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.protocol.LinkDevice
import com.obveno.vision.setCameraSource
import com.obveno.vision.start
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectLinkDeviceInternalBody(session: VisionSession, board: VantageBoard, device: LinkDevice) {
    // Each step below runs even if an earlier one throws; only the open failure is reported.
    runCatching { session.applyLensCorrectionToBoard(board, session.lensCorrectionEnabled) }
    runCatching { board.setCameraSource(device.id) }
    val result = runCatching { board.open() }
    if (result.isFailure) {
        val err = result.exceptionOrNull()
        // Report the open failure on the main thread; the start command below is still sent.
        withContext(Dispatchers.Main) {
            session.isConnecting = false
            val msg = err?.message
            // A null or blank message falls back to the generic text.
            session.openError = if (msg.isNullOrBlank()) "Failed to connect device" else msg
        }
    }
    runCatching { board.start() }
}
