package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.protocol.LinkDevice
import com.obveno.vision.setCameraSource
import com.obveno.vision.start
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectLinkDeviceInternalBody(session: VisionSession, board: VantageBoard, device: LinkDevice) {
    // A lens correction failure is passed over; a failure to set the source throws to the caller,
    // which reports it, and the open failure is reported here.
    runCatching { session.applyLensCorrectionToBoard(board, session.lensCorrectionEnabled) }
    board.setCameraSource(device.id)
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
