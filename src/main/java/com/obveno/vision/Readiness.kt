package com.obveno.vision

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Build

/**
 * Tracks whether the camera has settled: auto-focus no longer hunting and the lens no longer
 * moving, as the last completed capture reported them.
 */
internal class Readiness {
    /** The callback reporting into this instance; install it on the repeating request. */
    val callback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            // The per-frame fields keep only the last capture's value: no lock.
            autoFocus = result[CaptureResult.CONTROL_AF_STATE]
            lens = result[CaptureResult.LENS_STATE]
            // LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID exists only from API 29, so on older devices
            // activePhysicalId always stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                activePhysicalId = result[CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID]
        }
    }

    /** The camera's active physical lens-set member as the last frame reported it. */
    @Volatile
    var activePhysicalId: String? = null
        private set
    @Volatile
    private var autoFocus: Int? = null
    @Volatile
    private var lens: Int? = null

    /** True once auto-focus is neither scanning nor unfocused and the lens is not moving. */
    fun settled(): Boolean {
        // A null state counts as settled, as in the else branch, as does a missing lens state. So
        // this is true before the first frame.
        val af = when (autoFocus) {
            CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN,
            CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN,
            CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED,
            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> false
            else -> true
        }
        return af && lens != CaptureResult.LENS_STATE_MOVING
    }

    /** Forgets the last results. */
    fun reset() {
        // activePhysicalId is kept. Clearing only these two makes settled() true until the next
        // completed capture.
        autoFocus = null
        lens = null
    }
}
