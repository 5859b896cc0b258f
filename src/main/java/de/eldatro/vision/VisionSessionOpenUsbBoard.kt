package de.eldatro.vision

import com.obveno.vision.VantageBoard
import com.obveno.vision.setCameraSource
import com.obveno.vision.start
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Each step runs on its own; only a failed open is reported to the session.
internal suspend fun openUsbBoard(session: VisionSession, board: VantageBoard) {
    runCatching {
        session.applyLensCorrectionToBoard(board, session.lensCorrectionEnabled)
    }
    runCatching {
        board.setCameraSource("")
    }
    runCatching {
        board.open()
    }.onFailure { e ->
        withContext(Dispatchers.Main) {
            reportOpenError(session, e)
        }
    }
    // Runs even when open failed, and its own failure is ignored.
    runCatching {
        board.start()
    }
}
