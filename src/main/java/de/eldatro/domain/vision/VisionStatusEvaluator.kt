/*
 * Turns vision-system state (source mode, camera permission, calibration, camera count, board
 * status and Link device selection) into short user-facing strings. Each function is a single
 * when-expression checked top to bottom, so the first matching condition wins and the order of the
 * branches sets the priority. The headline is the detailed form and also covers open errors,
 * initialization and Link discovery. The badge is a compact form. Neither function keeps state, so
 * each result depends only on its arguments.
 */
package de.eldatro.domain.vision

import com.obveno.vision.protocol.BoardStatus
import com.obveno.vision.protocol.LinkDevice
import de.eldatro.vision.VisionSourceMode

/**
 * Pure-function evaluator for computing user-facing status messages for the vision system.
 */
object VisionStatusEvaluator {
    /**
     * Computes the main screen headline status (e.g. "Ready for darts", "Searching for Link…").
     */
    fun statusHeadline(
        sourceMode: VisionSourceMode,
        hasCameraPermission: Boolean,
        openError: String?,
        boardLoaded: Boolean,
        selectedLinkDevice: LinkDevice?,
        nearbyDeviceCount: Int,
        isLinkReconnecting: Boolean,
        isCalibrating: Boolean,
        numCameras: Int,
        isCalibrated: Boolean,
        fitFailed: Boolean,
        boardStatus: BoardStatus?,
        isTakenOver: Boolean = false,
    ): String =
        when {
            // Off is checked first, so it wins over every other condition, including a missing
            // permission or an open error.
            sourceMode == VisionSourceMode.Off ->
                "Vision Off (Debugger Ready on :3180)"
            sourceMode == VisionSourceMode.UsbCameras && !hasCameraPermission ->
                "Camera permission required"
            // An open error outranks board loading and takeover, so a failed open with boardLoaded
            // false shows "Error: …" rather than "Initializing Vision…".
            openError != null ->
                "Error: $openError"
            !boardLoaded -> "Initializing Vision…"
            isTakenOver -> "Cameras taken by another client"
            // This applies only in Link mode with no device chosen; for example, nearbyDeviceCount
            // 3 gives "3 Link device(s) found".
            sourceMode == VisionSourceMode.Link && selectedLinkDevice == null ->
                if (nearbyDeviceCount == 0) "Searching for Link…" else "$nearbyDeviceCount Link device(s) found"
            isLinkReconnecting -> "Reconnecting…"
            isCalibrating -> "Calibrating…"
            numCameras == 0 ->
                if (sourceMode == VisionSourceMode.UsbCameras) "Waiting for USB cameras…" else "Waiting for cameras…"
            // This is reached only once cameras exist and no calibration or reconnect is running;
            // fitFailed picks which of the two texts is shown.
            !isCalibrated ->
                if (fitFailed) "No board detected" else "Uncalibrated"
            else ->
                when (boardStatus) {
                    // This is reached only when calibrated, and a null board status still reads as
                    // connected.
                    null -> "Connected"
                    BoardStatus.Throw -> "Ready for darts"
                    BoardStatus.Takeout, BoardStatus.TakeoutInProgress -> "Take out darts"
                    BoardStatus.Calibrating -> "Calibrating…"
                    BoardStatus.Starting -> "Starting…"
                    BoardStatus.Stopping, BoardStatus.Stopped -> "Stopped"
                    BoardStatus.Paused -> "Paused"
                    BoardStatus.Error -> "Board error"
                }
        }

    /**
     * Computes the compact status badge text shown in the vision screen overlay.
     */
    fun statusBadgeText(
        sourceMode: VisionSourceMode,
        hasCameraPermission: Boolean,
        isCalibrating: Boolean,
        isCalibrated: Boolean,
        numCameras: Int,
        pipelineFps: Int,
        boardStatus: BoardStatus?,
        selectedLinkDevice: LinkDevice?,
        isTakenOver: Boolean = false,
    ): String =
        when {
            sourceMode == VisionSourceMode.Off -> "Vision Off"
            sourceMode == VisionSourceMode.UsbCameras && !hasCameraPermission -> "Perm. Needed"
            isTakenOver -> "Taken Over"
            isCalibrating -> "Calibrating…"
            // This branch needs cameras present; with zero cameras, an uncalibrated setup falls
            // through to the later checks.
            !isCalibrated && numCameras > 0 -> "Uncalibrated"
            // The isCalibrated test keeps an uncalibrated setup with zero cameras from showing
            // Ready.
            boardStatus == BoardStatus.Throw && isCalibrated -> "Ready (${numCameras}cam)"
            boardStatus == BoardStatus.Takeout || boardStatus == BoardStatus.TakeoutInProgress -> "Takeout"
            // For example, 2 cameras at 30 fps gives "2 Cams • 30fps".
            numCameras > 0 -> "$numCameras Cams • ${pipelineFps}fps"
            // With no cameras, USB mode shows a fixed label; any other mode falls to the selected
            // device's label, or "Link" when there is no device or its label is empty.
            sourceMode == VisionSourceMode.UsbCameras -> "USB Cams"
            else -> selectedLinkDevice?.label?.takeIf { it.isNotEmpty() } ?: "Link"
        }
}
