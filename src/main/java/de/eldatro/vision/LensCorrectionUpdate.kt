package de.eldatro.vision

import android.util.Log

import com.obveno.vision.VantageBoard
import com.obveno.vision.calibrate

/** Applies the lens-correction setting to the active board and recalibrates when needed. */
internal class LensCorrectionUpdate(
    private val session: VisionSession,
    private val activeBoard: VantageBoard,
    private val enabled: Boolean,
    private val reCalibrate: Boolean,
) {
    /**
     * Failures are caught and only logged as a warning, so a failed lens-correction update never
     * reaches the caller.
     */
    suspend fun update() {
        runCatching {
            // Applied regardless of the flags below, so turning correction off never triggers a
            // calibration.
            session.applyLensCorrectionToBoard(activeBoard, enabled)
            // Only calibrate when asked, enabled and running, and the board is not calibrated yet
            // or some camera calibration lacks undistorted data.
            if (reCalibrate && enabled && session.isRunning) {
                // A missing pipeline state or calibration gives an empty list, so then only
                // isCalibrated decides.
                val cams = session.pipelineState?.calibration?.cams.orEmpty()
                val calibrationNeedsRefresh =
                    !session.isCalibrated || cams.any { !it.hasUndistorted }
                if (calibrationNeedsRefresh) {
                    activeBoard.calibrate()
                }
            }
        }.onFailure { Log.w("VisionSession", "Failed to update lens correction: ${it.message}") }
    }
}
