package com.obveno.vision

import android.content.Context
import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.TelemetrySeverity

private const val TAG = "UsbCameras"

/**
 * Process-wide access to USB cameras: a shared [UsbCameraManager] runs while any user has acquired
 * it and the app is in front, and every camera it opens or loses is reported to the core.
 */
object UsbCameras {
    private var appContext: Context? = null
    private var backgrounded = false
    // Cameras reported to the core, by device name, with their open handles.
    private val reported = HashMap<String, UsbCameraManager.OpenCamera>()
    // The running manager, or null while stopped.
    private var manager: UsbCameraManager? = null
    // The largest camera count asked for since the last full release.
    private var max = 0
    // How many acquisitions are not yet released.
    private var users = 0

    /** Stores the application context; without it [acquire] cannot start the manager. */
    @JvmStatic
    fun install(context: Context) {
        synchronized(this) { appContext = context.applicationContext }
    }

    /**
     * Adds a user wanting up to [cameras] USB cameras, restarting the manager if the count grew.
     */
    internal fun acquire(cameras: Int) {
        synchronized(this) {
            if (appContext == null) {
                // install was never called: report it instead of failing silently.
                VisionTelemetry.emit(TelemetryEvent.CAMERA_USB_INSTALL_OMITTED)
                return
            }
            users++
            if (cameras > max) {
                max = cameras
                // delivery is paced by the largest need; recreate to apply it
                if (manager != null) stop()
            }
            // While backgrounded, users and max still grow, and setBackgrounded(false) starts the
            // manager later with that count.
            if (!backgrounded) start()
        }
    }

    internal fun release() {
        synchronized(this) {
            // Extra releases are ignored, so users never goes below zero.
            if (users == 0) return
            users--
            if (users == 0) {
                stop()
                // max resets only when the last user leaves. Until then the manager keeps the
                // largest count any user asked for.
                max = 0
            }
        }
    }

    /**
     * Drops every user and stops the manager, reporting each camera as detached and closing all
     * handles; a later [acquire] starts afresh.
     */
    @JvmStatic
    fun shutdown() {
        synchronized(this) {
            users = 0
            max = 0
            stop()
        }
    }

    /**
     * Undoes the reports for cameras the manager found disconnected, closing their handles.
     */
    internal fun flushDisconnected() = synchronized(this) {
        val gone = manager?.disconnectedCameras() ?: return@synchronized
        // filter copies the matches into a list first, so removing from reported inside the loop
        // does not disturb iteration.
        for (entry in reported.entries.filter { it.value.info.device.deviceId in gone }) {
            val name = entry.key
            BoardJni.usbCameraDetached(name)
            reported.remove(name)?.close()
        }
    }

    /** Stops delivery while the app is backgrounded, and resumes it in front while a user holds it. */
    internal fun setBackgrounded(background: Boolean) {
        synchronized(this) {
            if (backgrounded == background) return
            backgrounded = background
            // Going to the background stops the manager even with users left. users and max are
            // kept, so returning to the front restarts with the same count.
            if (background) stop()
            else if (users > 0) start()
        }
    }

    private fun start() {
        if (manager != null) return
        val context = appContext ?: return
        val started = UsbCameraManager(context)
        manager = started
        started.start(object : UsbCameraManager.Listener {
            // Every ready camera is reported to the core.
            override fun onCameraReady(camera: UsbCameraManager.OpenCamera) {
                synchronized(this@UsbCameras) {
                    if (manager !== started) return // a replaced manager's callbacks die with it
                    val name = camera.info.device.deviceName
                    reported[name] = camera
                    BoardJni.usbCameraAttached(
                        name, camera.fd,
                        camera.info.vendorId, camera.info.productId,
                        camera.info.device.runCatching { serialNumber }.getOrNull(),
                        camera.info.name
                    )
                }
            }

            override fun onCameraDetached(info: UsbCameraManager.CameraInfo) {
                synchronized(this@UsbCameras) {
                    // Only reported cameras are detached from the core. A camera already removed
                    // by flushDisconnected or stop is not reported twice.
                    if (reported.remove(info.device.deviceName) != null)
                        BoardJni.usbCameraDetached(info.device.deviceName)
                }
            }

            override fun onCameraError(info: UsbCameraManager.CameraInfo, error: String) {
                if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                    BoardJni.telemetryDebug(TAG, "${info.name}: $error")
            }
        }, max)
    }

    // Stops the manager, reports every camera as detached and closes all handles.
    private fun stop() {
        val stopping = manager ?: return
        // Cleared before anything else, so callbacks arriving late from stopping fail the identity check
        // and report nothing.
        manager = null
        stopping.stopDelivering()
        // Order: stop delivery, tell the core each camera is gone, then close the handles.
        for (name in reported.keys) BoardJni.usbCameraDetached(name)
        reported.clear()
        stopping.closeAll()
    }
}
