package com.obveno.vision

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.TelemetrySeverity
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

/**
 * This is file-private, so it does not clash with the TAG declared in UsbCameras.kt.
 */
private const val TAG = "UsbCameraManager"

/**
 * Manages USB UVC camera discovery, permissions, and hotplug.
 *
 * Supports **multiple simultaneous cameras**.
 * Each camera gets its own [OpenCamera] handle, handed out via [Listener.onCameraReady].
 */
class UsbCameraManager(private val context: Context) {

    data class CameraInfo(
        val device: UsbDevice,
        val name: String,
        val vendorId: Int,
        val productId: Int
    )

    interface Listener {
        /**
         * Called once per camera when its fd is ready for ingress.
         * Called on the handler thread.
         */
        fun onCameraReady(camera: OpenCamera)
        fun onCameraError(info: CameraInfo, error: String)
        fun onCameraDetached(info: CameraInfo)
    }

    /** Handle for an open UVC camera. */
    class OpenCamera(
        val info: CameraInfo,
        val connection: UsbDeviceConnection
    ) {
        val alive = AtomicBoolean(true)

        val fd: Int get() = connection.fileDescriptor

        fun close() {
            // getAndSet makes close idempotent. Calls from closeAll and from a detach close the
            // connection only once.
            if (alive.getAndSet(false)) {
                connection.close()
            }
        }
    }

    private val actionUsbPermission = "${context.packageName}.USB_PERMISSION"

    private val deliveryThread = HandlerThread("usb-camera-events").apply { start() }
    private val deliveryHandler = Handler(deliveryThread.looper)

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var listener: Listener? = null

    /** Device IDs with a permission dialog currently in flight (only ever one — serialized). */
    private val pendingPermissions = LinkedHashSet<Int>()

    /** All currently open cameras, keyed by usbDeviceId. Lock-free reads. */
    private val openCameras = ConcurrentHashMap<Int, OpenCamera>()

    // ---- Permission queue ----
    // Permission requests are serialized through this queue: one dialog at a time.
    // Unanswered dialogs are handled by the watchdog armed in requestNextPermission() below.
    private val permissionQueue = ArrayDeque<UsbDevice>()

    /**
     * Max number of UVC cameras to open. Configurable via start().
     * Defaults to unlimited.
     */
    private var maxCameras = Int.MAX_VALUE

    // ---- Permission watchdog configuration ----
    // If a permission dialog gets no answer within PERMISSION_TIMEOUT_MS, we move on to
    // whatever else is queued and ask again, up to PERMISSION_MAX_ASKS times in total,
    // before surfacing the camera as failed.
    private var permissionWaitStart = 0L
    private var permissionPoll: Runnable? = null
    /** permission requests issued per device this session */
    private val permissionAsks = LinkedHashMap<Int, Int>()

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                actionUsbPermission -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // Removing the id first lets requestPermissionAndOpen see that no dialog is in
                    // flight and start the queue itself.
                    pendingPermissions.remove(device.deviceId)
                    if (!granted) {
                        VisionTelemetry.emit(
                            TelemetryEvent.CAMERA_USB_PERMISSION_DENIED,
                            "device" to device.deviceName,
                        )
                        listener?.onCameraError(device.toCameraInfo(), "Permission denied")
                    }
                    // The dialog is now resolved (answered denied, or delivered late): stop its watchdog.
                    cancelPermissionWatchdog()
                    // Fire the next permission dialog, or open all queued cameras
                    if (permissionQueue.isNotEmpty()) {
                        // Small delay before raising the next dialog
                        deliveryHandler.postDelayed({ requestNextPermission() }, PERMISSION_GAP_MS)
                    } else {
                        if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                            BoardJni.telemetryDebug(TAG, "All permissions resolved — opening cameras")
                        // A granted device is not opened in this branch. It is opened here, by the
                        // rescan, once the queue is empty. While other dialogs are still queued,
                        // it stays unopened until then.
                        discoverAndOpenAll()
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                    if (device.isUvcCamera()) {
                        if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                            BoardJni.telemetryDebug(TAG, "UVC camera attached: ${device.deviceName}")
                        requestPermissionAndOpen(device)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                    if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                        BoardJni.telemetryDebug(TAG, "USB device detached: ${device.deviceName}")
                    // The camera leaves the map before the listener hears of it, so a rescan or
                    // disconnectedCameras() during the callback no longer counts it.
                    val removed = openCameras.remove(device.deviceId)
                    val wasInFlight = pendingPermissions.remove(device.deviceId)
                    permissionQueue.removeAll { it.deviceId == device.deviceId }
                    // Only the in-flight device owns the watchdog. Detaching a device that is
                    // merely queued leaves the current dialog and its watchdog alone.
                    if (wasInFlight) {
                        // The dialog for this camera will never be answered: its watchdog must stop,
                        // or it would fire later against whatever permission is in flight then.
                        cancelPermissionWatchdog()
                        if (permissionQueue.isNotEmpty()) {
                            deliveryHandler.postDelayed({ requestNextPermission() }, PERMISSION_GAP_MS)
                        }
                    }
                    // The listener is told before the connection is closed, so the fd it holds
                    // stays valid while it reacts.
                    listener?.onCameraDetached(device.toCameraInfo())
                    removed?.close()
                }
            }
        }
    }

    /**
     * Start listening for USB events and open cameras.
     * @param maxCameras max number of UVC cameras to open (default: unlimited — open everything found).
     */
    fun start(listener: Listener, maxCameras: Int = Int.MAX_VALUE) {
        this.listener = listener
        this.maxCameras = maxCameras
        val filter = IntentFilter().apply {
            addAction(actionUsbPermission)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Passing deliveryHandler makes onReceive run on the delivery thread, the same thread
            // as the watchdog and the delayed retries. Those callbacks never interleave, even
            // though the queue, set and map are not thread-safe.
            context.registerReceiver(usbReceiver, filter, null, deliveryHandler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(usbReceiver, filter, null, deliveryHandler)
        }

        discoverAndOpenAll()
    }

    fun stopDelivering() {
        // unregisterReceiver throws if the receiver is not registered. Swallowing it lets this run
        // before start or more than once.
        try {
            context.unregisterReceiver(usbReceiver)
        } catch (_: Exception) {}
        listener = null
        cancelPermissionWatchdog()
        pendingPermissions.clear()
        permissionQueue.clear()
        permissionAsks.clear()
        // quitSafely discards delayed retries and polls not yet due. After this, no handler
        // callback runs again.
        deliveryThread.quitSafely()
    }

    /** Ids of cameras that are open but no longer present in the USB device list (silent drops). */
    fun disconnectedCameras(): Set<Int> {
        // Presence is matched by deviceId only. A camera that drops without a detach broadcast
        // still has its map entry and shows up here.
        val present = usbManager.deviceList.values.mapTo(HashSet()) { it.deviceId }
        return openCameras.keys.filterNot { it in present }.toSet()
    }

    /** Close all open cameras and clear the map. */
    fun closeAll() {
        for (cam in openCameras.values) cam.close()
        openCameras.clear()
    }

    /** Scan for UVC cameras and open permitted ones. Re-callable at runtime. */
    fun discoverAndOpenAll() {
        val allCameras = usbManager.deviceList.values
            .filter { it.isUvcCamera() }
            .sortedBy { it.deviceId }

        // Respect maxCameras limit — prioritize already-open cameras, then lowest deviceId
        val cameras = if (maxCameras >= allCameras.size) {
            allCameras
        } else {
            val alreadyOpen = allCameras.filter { openCameras.containsKey(it.deviceId) }
            val notOpen = allCameras.filter { !openCameras.containsKey(it.deviceId) }
            (alreadyOpen + notOpen).take(maxCameras)
        }

        if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
            BoardJni.telemetryDebug(TAG, "Found ${allCameras.size} UVC camera(s)${if (cameras.size < allCameras.size) " — using ${cameras.size}" else ""}")
        // Enqueue every selected camera. The queue, the serial dialog loop and the watchdog
        // turn each device into an eventually opened camera or an explicit failure surfaced via
        // listener.
        for (cam in cameras) {
            requestPermissionAndOpen(cam)
        }
    }

    private fun requestPermissionAndOpen(device: UsbDevice) {
        if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
            BoardJni.telemetryDebug(TAG, "requestPermissionAndOpen: ${device.deviceName} hasPermission=${usbManager.hasPermission(device)}")
        if (usbManager.hasPermission(device)) {
            openCamera(device)
        } else if (!pendingPermissions.contains(device.deviceId)) {
            // Queue it — dialogs will be shown one at a time
            permissionQueue.addLast(device)
            // If no dialog is showing, start the queue
            if (pendingPermissions.isEmpty()) {
                requestNextPermission()
            }
        }
    }

    /**
     * Pop the next camera from the permission queue and request permission.
     * Only called when no other permission dialog is pending.
     */
    private fun requestNextPermission() {
        val device = permissionQueue.removeFirstOrNull() ?: return
        // Permission may have arrived while the device sat in the queue. Recursion depth is
        // bounded by the queue length.
        if (usbManager.hasPermission(device)) {
            openCamera(device)
            // Don't wait — request the next one
            requestNextPermission()
            return
        }
        pendingPermissions.add(device.deviceId)
        // Counts survive answers and grants and are cleared only by stopDelivering, so they cover
        // the whole session.
        permissionAsks[device.deviceId] = (permissionAsks[device.deviceId] ?: 0) + 1
        val intent = Intent(actionUsbPermission).apply {
            setPackage(context.packageName)
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE
        else
            0
        // The request code is the device id, so each camera gets its own PendingIntent instead of
        // the system reusing one for another device. On S and later it must be mutable because the
        // system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to it before delivery.
        val permissionIntent = PendingIntent.getBroadcast(context, device.deviceId, intent, flags)
        // Safe now: no other dialog is showing.
        usbManager.requestPermission(device, permissionIntent)
        armPermissionWatchdog(device)
    }

    /**
     * Watchdog for an unanswered permission dialog (see PERMISSION_TIMEOUT_MS).
     *
     * Two outcomes when it fires:
     *  - permission was granted but its broadcast never arrived → open the camera and move on;
     *  - no answer at all → move that camera to the back of the queue and ask again
     *    (up to PERMISSION_MAX_ASKS in total), then surface a real error.
     *
     * In both cases the queue is advanced so other cameras are never starved.
     */
    private fun armPermissionWatchdog(device: UsbDevice) {
        cancelPermissionWatchdog()
        permissionWaitStart = SystemClock.elapsedRealtime()
        val poll = object : Runnable {
            override fun run() {
                // The device id is no longer pending when its broadcast arrived, it was detached,
                // or a newer watchdog replaced this one. This poll then ends without touching the
                // queue.
                if (!pendingPermissions.contains(device.deviceId)) return  // answered or detached
                if (usbManager.hasPermission(device)) {
                    // Granted but the broadcast never arrived — keep going instead of wedging here.
                    if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                        BoardJni.telemetryDebug(TAG,
                            "Permission for ${device.deviceName} was granted but no broadcast arrived — continuing without it")
                    pendingPermissions.remove(device.deviceId)
                    openCamera(device)
                    permissionPoll = null
                    // Same hand-off as after an answered dialog: the next dialog, or a rescan once
                    // nothing is queued.
                    if (permissionQueue.isNotEmpty()) requestNextPermission() else discoverAndOpenAll()
                    return
                }
                // permissionWaitStart is reset each time a watchdog is armed, so the timeout
                // counts per ask. With 500 ms polls and a 45 000 ms timeout, one ask is about 90
                // polls. Two asks let an ignored camera wait about 90 s in total, spread over two
                // turns in the queue, before its error.
                val elapsed = SystemClock.elapsedRealtime() - permissionWaitStart
                if (elapsed < PERMISSION_TIMEOUT_MS) {
                    deliveryHandler.postDelayed(this, PERMISSION_POLL_MS)
                    return
                }
                pendingPermissions.remove(device.deviceId)
                permissionPoll = null
                // Falls back to 1 if no count is recorded, which counts as a first ask, so one
                // more try is allowed.
                val asks = permissionAsks[device.deviceId] ?: 1
                if (asks < PERMISSION_MAX_ASKS) {
                    if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                        BoardJni.telemetryDebug(TAG,
                            "No answer for ${device.deviceName} after ${PERMISSION_TIMEOUT_MS / 1000}s — moving on, will ask again")
                    permissionQueue.addLast(device)
                } else {
                    VisionTelemetry.emit(
                        TelemetryEvent.CAMERA_USB_PERMISSION_UNANSWERED,
                        "device" to device.deviceName,
                        "asks" to asks,
                    )
                    listener?.onCameraError(device.toCameraInfo(), "No permission answer")
                }
                if (permissionQueue.isNotEmpty()) requestNextPermission() else discoverAndOpenAll()
            }
        }
        permissionPoll = poll
        deliveryHandler.postDelayed(poll, PERMISSION_POLL_MS)
    }

    private fun cancelPermissionWatchdog() {
        permissionPoll?.let { deliveryHandler.removeCallbacks(it) }
        permissionPoll = null
    }

    private fun openCamera(device: UsbDevice) {
        val info = device.toCameraInfo()

        // Check camera count limit
        if (openCameras.size >= maxCameras && !openCameras.containsKey(device.deviceId)) {
            if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                BoardJni.telemetryDebug(TAG, "Already have $maxCameras camera(s) — ignoring ${device.deviceName}")
            return
        }

        // Already open? Skip.
        val existing = openCameras[device.deviceId]
        // A closed entry (alive false) falls through, and the new handle replaces it in the map.
        if (existing != null && existing.alive.get()) {
            if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
                BoardJni.telemetryDebug(TAG, "Camera ${device.deviceName} already open — nothing to do")
            return
        }

        if (VisionTelemetry.consoleLevel == TelemetrySeverity.Debug)
            BoardJni.telemetryDebug(TAG, "Opening camera: ${device.deviceName} (hasPermission=${usbManager.hasPermission(device)})")
        try {
            val conn = usbManager.openDevice(device)
            if (conn == null) {
                VisionTelemetry.emit(
                    TelemetryEvent.CAMERA_USB_OPEN_FAILED,
                    "device" to device.deviceName,
                    "permitted" to usbManager.hasPermission(device),
                    detail = "device busy, or its connection was never closed",
                    errorCode = "no_connection",
                )
                listener?.onCameraError(info, "Failed to open USB device")
                return
            }
            val cam = OpenCamera(info, conn)
            openCameras[device.deviceId] = cam
            listener?.onCameraReady(cam)
        } catch (e: Exception) {
            VisionTelemetry.emit(
                TelemetryEvent.CAMERA_USB_OPEN_FAILED,
                e,
                "device" to device.deviceName,
                "permitted" to usbManager.hasPermission(device),
            )
            listener?.onCameraError(info, e.message ?: "Unknown error")
        }
    }

    companion object {
        private const val TAG = "UsbCameraManager"

        // USB devices can be cameras, microphones, hubs, etc.
        // Video Interface Class = 14 (0x0E)
        fun UsbDevice.isUvcCamera(): Boolean {
            // Check device class first (for devices reporting class at top level)
            if (deviceClass == UsbConstants.USB_CLASS_VIDEO) return true
            // Composite devices report class MISC (0xEF); look for a video interface.
            // Check ALL interfaces, not just index 0
            if (deviceClass == UsbConstants.USB_CLASS_MISC) {
                // For a composite device, any interface of the video class qualifies it, not only
                // the first.
                for (i in 0 until interfaceCount) {
                    val iface = getInterface(i)
                    if (iface.interfaceClass == UsbConstants.USB_CLASS_VIDEO) return true
                }
            }
            return false
        }

        /**
         * How long to wait for a permission dialog to be answered before moving on
         * to the next camera.
         */
        private const val PERMISSION_TIMEOUT_MS = 45_000L
        /** How many times to request permission for a camera that keeps being unanswered. */
        private const val PERMISSION_MAX_ASKS = 2
        private const val PERMISSION_POLL_MS = 500L
        /** Breathing room between dismissing one dialog and raising the next. */
        private const val PERMISSION_GAP_MS = 250L

        /**
         * productName can be null, so deviceName is the fallback display name.
         */
        private fun UsbDevice.toCameraInfo(): CameraInfo =
            CameraInfo(this, productName ?: deviceName, vendorId, productId)
    }
}
