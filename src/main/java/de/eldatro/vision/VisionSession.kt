package de.eldatro.vision

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.obveno.vision.Board
import com.obveno.vision.BoardException
import com.obveno.vision.BoardKind
import com.obveno.vision.BoardOptions
import com.obveno.vision.CloudTransport
import com.obveno.vision.Grant
import com.obveno.vision.LinkBrowser
import com.obveno.vision.LinkNetworking
import com.obveno.vision.Model
import com.obveno.vision.UsbCameras
import com.obveno.vision.VantageBoard
import com.obveno.vision.VantagePicture
import com.obveno.vision.VisionTelemetry
import com.obveno.vision.calibrate
import com.obveno.vision.patchConfig
import com.obveno.vision.reset
import com.obveno.vision.start
import com.obveno.vision.stop
import com.obveno.vision.protocol.BoardState
import com.obveno.vision.protocol.BoardStatus
import com.obveno.vision.protocol.ConfigCamPatch
import com.obveno.vision.protocol.ConfigPatch
import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.Link
import com.obveno.vision.protocol.LinkDevice
import com.obveno.vision.protocol.LinkRoute
import com.obveno.vision.protocol.TelemetrySeverity
import com.obveno.vision.protocol.Turn
import com.obveno.vision.protocol.VantagePipelineState
import de.eldatro.BuildConfig
import de.eldatro.domain.vision.VisionStatusEvaluator
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Process-wide holder for one shareable Vantage board runtime.
 *
 * Runtime singletons (transport, networking, camera, cloud) are installed once.
 *
 * - [sourceMode] is persisted so the app reopens with the last user choice.
 * - Turn/frame state is exposed as Compose-observable state.
 */
class VisionSession(context: Context) {

    /** Last selected source, independent of active-match state. */
    var sourceMode by mutableStateOf(VisionSourceMode.Off)
        private set

    /** True while a match screen is active. */
    var isMatchActive by mutableStateOf(false)
        /**
         * The JVM setter for an `is`-prefixed property is named setMatchActive, which would clash
         * with the public setMatchActive(Boolean) method, so the setter gets another JVM name.
         */
        @JvmName("updateMatchActiveState")
        private set

    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        "svs_vision_prefs",
        Context.MODE_PRIVATE
    )

    /**
     * SupervisorJob keeps one failed child from cancelling the other collectors. The scope is
     * never cancelled, because the session lives for the whole process. Main.immediate runs
     * launched blocks at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The active Vantage board, or null before one has been loaded. */
    var board by mutableStateOf<VantageBoard?>(null)
        internal set

    /** Latest board frame state (turn + stats + calibration). */
    var state by mutableStateOf<BoardState?>(null)
        internal set

    /** Latest pipeline diagnostics (calibration). */
    var pipelineState by mutableStateOf<VantagePipelineState?>(null)
        internal set

    /** Latest Link session snapshot from the board. */
    var link by mutableStateOf<Link?>(null)
        internal set

    /** Nearby Link-reachable boards. */
    var nearbyDevices by mutableStateOf(emptyList<LinkDevice>())
        internal set

    /** Currently selected Link device, persisted for reconnect. */
    var selectedLinkDevice by mutableStateOf<LinkDevice?>(null)
        private set

    /** Runtime camera permission state. */
    var hasCameraPermission by mutableStateOf(checkCameraPermission())
        private set

    /** App-level lens-correction gate mirrored to the board config. */
    var lensCorrectionEnabled by mutableStateOf(false)
        private set

    /** Visible runtime-opening failure, independent of board state. */
    var openError by mutableStateOf<String?>(null)
        internal set

    /** Link connection flag; the Link connect body clears it when opening the device fails. */
    var isConnecting by mutableStateOf(false)
        internal set

    /** Visible notice, independent of [openError]. */
    var lastNotice by mutableStateOf<String?>(null)
        internal set

    /**
     * Latest JPEG frames from each camera, decoded for UI preview. Empty when off.
     */
    var cameraPreviews by mutableStateOf<List<Bitmap>>(emptyList())
        private set

    private var browser: LinkBrowser? = null
    private var browserJob: Job? = null

    /** Active subscription jobs owned by the current [board]. */
    private var boardJobs = mutableListOf<Job>()
    private val boardMutex = Mutex()

    /** Callback for detection events together with the current turn. */
    var onTurnChanged: ((DetectionEvent, Turn) -> Unit)? = null

    /** Live JPEG polling job; null when [cameraPreviews] is not actively polled. */
    internal var previewJob: Job? = null

    init {
        installRuntimeOnce(appContext)
        // Must run after installRuntimeOnce, because the USB auto-enable path can open a board. It
        // must also stay below every property declaration, because Kotlin runs initializers in
        // declaration order and selectSourceMode touches most of them.
        loadSavedPreferences()
    }

    // ── Preference persistence ─────────────────────────────────────────────

    /** Restore source mode, Link target and lens correction from SharedPreferences at startup. */
    private fun loadSavedPreferences() {
        val savedLinkId = prefs.getString("link_id", null)
        if (!savedLinkId.isNullOrBlank()) {
            selectedLinkDevice = LinkDevice(
                id = savedLinkId,
                label = prefs.getString("link_label", savedLinkId) ?: savedLinkId,
                product = prefs.getString("link_product", "") ?: "",
                cams = prefs.getInt("link_cams", 0)
            )
        }

        val savedModeName = prefs.getString("source_mode", null)
        // An unknown or renamed enum name makes valueOf throw. That becomes null and is treated as
        // "no saved preference".
        val savedMode = savedModeName?.let { raw ->
            runCatching { VisionSourceMode.valueOf(raw) }.getOrNull()
        }
        if (savedMode != null) {
            sourceMode = savedMode
        } else {
            // No saved preference: auto-enable USB cameras if plugged in.
            autoEnableUsbCamerasIfConnected()
        }

        // Lens correction: default ON whenever Link is the source. A saved choice always wins.
        lensCorrectionEnabled = if (prefs.contains("lens_correction_enabled")) {
            prefs.getBoolean("lens_correction_enabled", false)
        } else {
            // A stored Link device counts as Link mode even when source_mode was not read as Link.
            val linkMode = sourceMode == VisionSourceMode.Link || selectedLinkDevice != null
            if (linkMode) {
                prefs.edit().putBoolean("lens_correction_enabled", true).apply()
                true
            } else {
                false
            }
        }
    }

    private fun savePreferences() {
        val editor = prefs.edit()
            .putString("source_mode", sourceMode.name)
            .putBoolean("lens_correction_enabled", lensCorrectionEnabled)
        selectedLinkDevice?.let { dev ->
            editor
                .putString("link_id", dev.id)
                .putString("link_label", dev.label)
                .putString("link_product", dev.product)
                .putInt("link_cams", dev.cams)
        } ?: run {
            editor
                .remove("link_id")
                .remove("link_label")
                .remove("link_product")
                .remove("link_cams")
        }
        // apply() writes asynchronously. The in-memory prefs see the new values at once.
        editor.apply()
    }

    // ── Permission helpers ─────────────────────────────────────────────────

    fun hasCameraPermission(): Boolean = checkCameraPermission()

    private fun checkCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /** True when any connected USB peripheral advertises a UVC camera class device. */
    fun hasConnectedUsbVideoCamera(): Boolean {
        return runCatching {
            // Inside runCatching (inline), this return leaves hasConnectedUsbVideoCamera itself
            // with false.
            val usb = appContext.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
            // Matches the video class either on the device itself or on any of its interfaces.
            // Composite devices declare the class only per interface.
            usb.deviceList.values.any { device ->
                device.deviceClass == UsbConstants.USB_CLASS_VIDEO ||
                    (0 until device.interfaceCount).any { i ->
                        device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO
                    }
            }
        }.getOrDefault(false)
    }

    /**
     * Enable USB camera mode when a camera is plugged in, camera permission is
     * granted and the user has not explicitly turned cameras off. Does not auto-open Link.
     */
    fun autoEnableUsbCamerasIfConnected(): Boolean {
        if (sourceMode != VisionSourceMode.Off) return false
        // sourceMode defaults to Off, so only the stored string tells an explicit "Off" choice
        // apart from a fresh install with nothing saved.
        if (prefs.getString("source_mode", null) == VisionSourceMode.Off.name) return false
        if (!hasCameraPermission) return false
        if (!hasConnectedUsbVideoCamera()) return false

        Log.i(TAG, "USB video camera detected; auto-enabling UsbCameras mode")
        selectSourceMode(VisionSourceMode.UsbCameras)
        return true
    }

    /** Refresh permission state; auto-enables USB cameras when granted. */
    fun updateCameraPermissionStatus(): Boolean {
        hasCameraPermission = checkCameraPermission()
        if (hasCameraPermission) {
            autoEnableUsbCamerasIfConnected()
        }
        return hasCameraPermission
    }

    // ── Public command surface ─────────────────────────────────────────────

    /** Call when the camera permission request has been granted. */
    fun onCameraPermissionGranted() {
        updateCameraPermissionStatus()
        openError = null
        // If USB is already the mode, the cameras are only reopened. Otherwise the switch goes
        // through selectSourceMode, which also saves the choice.
        if (sourceMode == VisionSourceMode.UsbCameras) openUsbCamerasInternal() else selectSourceMode(VisionSourceMode.UsbCameras)
    }

    fun onCameraPermissionDenied() {
        updateCameraPermissionStatus()
        if (sourceMode == VisionSourceMode.UsbCameras) {
            openError = "Camera permission denied"
        }
    }

    fun setMatchActive(active: Boolean) {
        this.isMatchActive = active
        if (active) updateCameraPermissionStatus()
        // An already-open board keeps its current source. Only a missing board is opened for the
        // saved mode.
        if (board == null) {
            activateCurrentSourceMode()
        }
    }

    /**
     * Open the board for the current [sourceMode]. USB cameras need the camera
     * permission; without it [openError] is set and an idle board is opened instead.
     */
    private fun activateCurrentSourceMode() {
        openError = null
        when (sourceMode) {
            VisionSourceMode.Off -> {
                stopLinkBrowser()
                openIdleBoardInternal()
            }
            VisionSourceMode.UsbCameras -> {
                stopLinkBrowser()
                if (!hasCameraPermission) {
                    openError = "Camera permission is required to detect USB cameras"
                    openIdleBoardInternal()
                    return
                }
                openUsbCamerasInternal()
            }
            VisionSourceMode.Link -> {
                startLinkBrowser()
                // Without a chosen device, an idle board opens while the browser fills
                // nearbyDevices.
                selectedLinkDevice?.let { connectLinkDeviceInternal(it) } ?: openIdleBoardInternal()
            }
        }
    }

    /** Open the board without a camera or Link source. */
    private fun openIdleBoardInternal() {
        scope.launch {
            val opened = ensureBoardLoaded() ?: return@launch
            withContext(Dispatchers.IO) {
                runCatching { openIdleBoardBody(this@VisionSession, opened) }
                    .onFailure { Log.w(TAG, "Failed to open idle board", it) }
            }
        }
    }

    /** Change the source mode persistently and open the board for it. */
    fun selectSourceMode(mode: VisionSourceMode) {
        // Reselecting a mode that is already open without error only saves preferences again and
        // does not reopen the board.
        if (this.sourceMode == mode && board != null && openError == null) {
            savePreferences()
            return
        }
        this.sourceMode = mode
        openError = null
        // lens_correction_user_set is written only by setLensCorrection. Until the user changes
        // lens correction there, picking Link turns it on.
        if (mode == VisionSourceMode.Link && !prefs.getBoolean("lens_correction_user_set", false)) {
            lensCorrectionEnabled = true
        }
        if (mode != VisionSourceMode.Link) {
            // Leaving Link forgets the device, so savePreferences removes the stored link_* keys.
            selectedLinkDevice = null
        }
        savePreferences()
        when (mode) {
            VisionSourceMode.Off -> {
                stopPreviewPolling()
                stopLinkBrowser()
                openIdleBoardInternal()
            }
            VisionSourceMode.UsbCameras -> {
                stopLinkBrowser()
                if (!updateCameraPermissionStatus()) {
                    openError = "Camera permission is required to detect USB cameras"
                    openIdleBoardInternal()
                    return
                }
                openUsbCamerasInternal()
            }
            VisionSourceMode.Link -> {
                startLinkBrowser()
                selectedLinkDevice?.let { connectLinkDeviceInternal(it) } ?: openIdleBoardInternal()
            }
        }
    }

    /**
     * Retry opening the local USB cameras; sets [openError] instead when the
     * camera permission is missing.
     */
    fun reopenUsbCameras() {
        if (!updateCameraPermissionStatus()) {
            openError = "Camera permission is required to detect USB cameras"
            return
        }
        openUsbCamerasInternal()
    }

    private fun openUsbCamerasInternal() {
        openError = null
        scope.launch {
            val opened = ensureBoardLoaded() ?: return@launch
            withContext(Dispatchers.IO) {
                runCatching { openUsbBoard(this@VisionSession, opened) }
                    .onFailure { e ->
                        Log.e(TAG, "Failed to open USB cameras", e)
                        // The failure arrives on the IO dispatcher, but openError is Compose
                        // state, so the write switches back to Main.
                        withContext(Dispatchers.Main) {
                            openError = e.message ?: "Failed to open USB cameras"
                        }
                    }
            }
        }
    }

    // ── Link discovery & connection ────────────────────────────────────────

    /**
     * Connect to the chosen remote board, switching to Link mode first if
     * another mode is active.
     */
    fun connectLinkDevice(device: LinkDevice) {
        selectedLinkDevice = device
        openError = null
        if (sourceMode != VisionSourceMode.Link) sourceMode = VisionSourceMode.Link
        // Auto-enable lens correction for network sources unless user overrides.
        if (!prefs.getBoolean("lens_correction_user_set", false)) {
            lensCorrectionEnabled = true
        }
        savePreferences()
        connectLinkDeviceInternal(device)
    }

    private fun connectLinkDeviceInternal(device: LinkDevice) {
        scope.launch {
            val opened = ensureBoardLoaded() ?: return@launch
            withContext(Dispatchers.IO) {
                runCatching { connectLinkDeviceInternalBody(this@VisionSession, opened, device) }
                    .onFailure { e ->
                        Log.e(TAG, "Failed to connect Link device", e)
                        withContext(Dispatchers.Main) {
                            reportOpenError(this@VisionSession, e, device)
                        }
                    }
            }
        }
    }

    /**
     * Toggle lens correction on the active source without reopening the board.
     * The choice is saved as an explicit user setting.
     */
    fun setLensCorrection(enabled: Boolean, reCalibrate: Boolean = true) {
        lensCorrectionEnabled = enabled
        // The user_set flag is written only here. savePreferences then writes
        // lens_correction_enabled again together with the other keys.
        prefs.edit()
            .putBoolean("lens_correction_enabled", enabled)
            .putBoolean("lens_correction_user_set", true)
            .apply()
        savePreferences()
        scope.launch {
            val activeBoard = ensureBoardLoaded() ?: return@launch
            withContext(Dispatchers.IO) {
                LensCorrectionUpdate(this@VisionSession, activeBoard, enabled, reCalibrate).update()
            }
        }
    }

    internal suspend fun applyLensCorrectionToBoard(
        board: VantageBoard,
        enabled: Boolean
    ) {
        board.patchConfig(
            ConfigPatch(
                cam = ConfigCamPatch(
                    autoDistortion = enabled
                )
            )
        )
    }

    /** Forget the selected Link device and disconnect the active board from it. */
    fun disconnectLinkDevice() {
        selectedLinkDevice = null
        savePreferences()
        // With no board open, only the stored selection is cleared.
        val activeBoard = board ?: return
        scope.launch(Dispatchers.IO) {
            runCatching { disconnectLinkDeviceBody(activeBoard) }
                .onFailure { Log.w(TAG, "Failed to disconnect Link device", it) }
        }
    }

    /** Ask the Vantage host to start the detection loop. */
    fun requestStart() = sendCommand { it.start() }

    /** Ask the Vantage host to stop the detection loop. */
    fun requestStop() = sendCommand { it.stop() }

    /** Ask the Vantage host to start or stop the detection loop. */
    fun toggleRunning() {
        // The running flag is read before launching, so the command matches the state the user
        // saw.
        val currentlyRunning = isRunning
        sendCommand { it.toggleRunning(currentlyRunning) }
    }

    /** Ask the Vantage host to recalibrate the physical cameras. */
    fun requestCalibrate() = sendCommand { it.calibrate() }

    /** Ask the Vantage host to reset the current turn. */
    fun requestReset() = sendCommand { it.reset() }

    /**
     * When true: polls live camera previews. When false: stops [previewJob] and clears previews.
     */
    fun setPreviewActive(active: Boolean) {
        if (active) {
            startPreviewPolling()
        } else {
            stopPreviewPolling()
        }
    }

    /**
     * Close processing, collectors, previews, and the Vantage runtime so USB
     * camera sessions are released before an APK install replaces the app.
     */
    suspend fun shutdownForUpdate() {
        // Order matters here. Preview polling and collectors stop first so nothing reads the board
        // while it closes. The board is closed under the mutex so ensureBoardLoaded cannot return
        // it halfway. The USB backend shuts down only after the board is gone.
        Log.i(TAG, "Shutting down VisionSession and releasing USB cameras prior to APK update")
        stopPreviewPolling()
        stopLinkBrowser()
        boardJobs.forEach { it.cancel() }
        boardJobs.clear()
        boardMutex.withLock {
            val activeBoard = board
            // The board is cleared before close() so Compose readers and sendCommand stop using it
            // right away. runtimeInstalled is not reset, so a later open creates a fresh board on
            // the installed runtime.
            board = null
            withContext(Dispatchers.IO) { shutdownBoardForUpdate(activeBoard) }
        }

        state = null
        pipelineState = null
        link = null
        cameraPreviews = emptyList()

        updatePause()
        withContext(Dispatchers.IO) { runCatching { UsbCameras.shutdown() } }
    }

    // ── Convenience accessors ──────────────────────────────────────────────

    val isEnabled: Boolean get() = sourceMode != VisionSourceMode.Off

    val isRunning: Boolean get() = state?.turn?.running == true

    val boardStatus: BoardStatus? get() = state?.turn?.status

    val isCalibrated: Boolean get() = state?.status?.calibrated == true

    val isCalibrating: Boolean
        get() = state?.status?.calibratingCams?.isNotEmpty() == true ||
            boardStatus == BoardStatus.Calibrating

    val isTakenOver: Boolean get() = state?.status?.takenOver == true

    val numCameras: Int get() = state?.camStats?.size ?: 0

    val cameraFpsList: List<Int> get() = state?.camStats?.map { it.fps } ?: emptyList()

    val pipelineFps: Int get() = state?.stats?.fps ?: 0

    val currentTurnThrows: List<com.obveno.vision.protocol.Throw>
        get() = state?.turn?.throws ?: emptyList()

    val isLinkReconnecting: Boolean
        get() = sourceMode == VisionSourceMode.Link && link?.reconnecting == true

    /** True for local USB cameras or a Link session routed over USB. */
    val isWiredConnection: Boolean
        get() = sourceMode == VisionSourceMode.UsbCameras || link?.route == LinkRoute.Usb

    /**
     * Headline shown under the title. Reflects permission, board connection,
     * calibration progress, and camera/fit health — matching the badge fields.
     */
    val statusHeadline: String
        get() = VisionStatusEvaluator.statusHeadline(
            sourceMode = sourceMode,
            hasCameraPermission = hasCameraPermission,
            openError = openError,
            boardLoaded = board != null,
            selectedLinkDevice = selectedLinkDevice,
            nearbyDeviceCount = nearbyDevices.size,
            isLinkReconnecting = isLinkReconnecting,
            isCalibrating = isCalibrating,
            numCameras = numCameras,
            isCalibrated = isCalibrated,
            fitFailed = pipelineState?.calibration?.cams?.any { it.fitFailed } == true,
            boardStatus = boardStatus,
            isTakenOver = isTakenOver,
        )

    val statusBadgeText: String
        get() = VisionStatusEvaluator.statusBadgeText(
            sourceMode = sourceMode,
            hasCameraPermission = hasCameraPermission,
            isCalibrating = isCalibrating,
            isCalibrated = isCalibrated,
            numCameras = numCameras,
            pipelineFps = pipelineFps,
            boardStatus = boardStatus,
            selectedLinkDevice = selectedLinkDevice,
            isTakenOver = isTakenOver,
        )

    // ── Board runtime ──────────────────────────────────────────────────────

    /** Return the current board, creating it on first use; null when creation fails. */
    private suspend fun ensureBoardLoaded(): VantageBoard? = boardMutex.withLock {
        board?.let { return@withLock it }
        withContext(Dispatchers.IO) {
            val created = runCatching {
                val model = getOrCreateModel(appContext)
                // A null or blank device model falls back to "Tablet".
                val deviceName = Build.MODEL?.trim().orEmpty().ifEmpty { "Tablet" }
                val options = BoardOptions(
                    File(appContext.filesDir, "vantage"),
                    0,
                    startImmediately = true,
                    apiPort = 3180,
                    name = "SVS Darts ($deviceName)",
                    appVersion = "0.1.0",
                    usbCameras = VANTAGE_USB_CAMERAS,
                )
                val newBoard = VantageBoard(options, model)
                // Grants and lens correction are best-effort; the board is still used if they fail.
                runCatching { newBoard.setGrants(setOf(Grant.FourCam, Grant.LinkServer)) }
                runCatching { applyLensCorrectionToBoard(newBoard, lensCorrectionEnabled) }
                newBoard
            }
            val error = created.exceptionOrNull()
            if (error != null) {
                Log.e(TAG, "Failed to create VantageBoard", error)
                withContext<VantageBoard?>(Dispatchers.Main) {
                    recordBoardOpenError(this@VisionSession, error)
                }
            } else {
                val newBoard = created.getOrThrow()
                withContext<VantageBoard?>(Dispatchers.Main) {
                    // The board is published and its collectors attached on Main while the mutex
                    // is still held, so no caller can see a board without its collectors.
                    finishBoardLoad(this@VisionSession, newBoard)
                }
            }
        }
    }

    /** Replace the collectors that mirror [vantageBoard] into Compose state. */
    internal fun attachBoardCollectors(vantageBoard: VantageBoard) {
        // Replacing collectors first keeps an old board from writing into the shared state.
        boardJobs.forEach { it.cancel() }
        boardJobs.clear()
        boardJobs.add(scope.launch { collectBoardState(vantageBoard, this@VisionSession) })
        boardJobs.add(scope.launch { collectPipelineState(vantageBoard, this@VisionSession) })
        boardJobs.add(scope.launch { collectLink(vantageBoard, this@VisionSession) })
        boardJobs.add(scope.launch { collectBoardEvents(vantageBoard, this@VisionSession) })
    }

    private fun startLinkBrowser() {
        // Idempotent: a second start keeps the existing browser.
        if (browser != null) return
        // If construction fails, discovery stays off and nearbyDevices keeps its last value.
        val opened = runCatching { LinkBrowser(BoardKind.VANTAGE) }.getOrNull() ?: return
        browser = opened
        browserJob = scope.launch {
            collectNearbyDevices(opened, this@VisionSession)
        }
    }

    private fun stopLinkBrowser() {
        browserJob?.cancel()
        browserJob = null
        browser?.close()
        browser = null
        nearbyDevices = emptyList()
    }

    /** Poll a live JPEG from every camera every 200 ms while a source is active. */
    internal fun startPreviewPolling() {
        // Restarting cancels any earlier loop, so only one poller runs at a time.
        previewJob?.cancel()
        previewJob = scope.launch {
            while (isActive) {
                val activeBoard = board
                // Uses the camera count from the latest state, which is 0 before the first state
                // arrives.
                val count = numCameras
                if (activeBoard != null && count > 0 && sourceMode != VisionSourceMode.Off) {
                    val bitmaps = mutableListOf<Bitmap>()
                    for (cam in state?.camStats.orEmpty().map { it.slot }) {
                        val jpeg = runCatching { activeBoard.picture(VantagePicture.LIVE, cam) }.getOrNull()
                        if (jpeg != null) {
                            val bmp = withContext(Dispatchers.Default) {
                                decodePreviewBitmap(jpeg)
                            }
                            if (bmp != null) bitmaps.add(bmp)
                        }
                    }
                    // If every picture or decode fails in a round, the previous previews stay up
                    // instead of blanking. They are cleared only when there is no board, no
                    // camera, or the mode is Off. A round cancelled mid-way (its picture calls
                    // then fail) publishes nothing, so stopped polling leaves no previews behind.
                    if (bitmaps.isNotEmpty() && isActive) {
                        cameraPreviews = bitmaps
                    }
                } else {
                    cameraPreviews = emptyList()
                }
                // Rounds start at least 200 ms apart, and longer when the picture calls and
                // decoding take time.
                delay(200L)
            }
        }
    }

    private fun stopPreviewPolling() {
        previewJob?.cancel()
        previewJob = null
        cameraPreviews = emptyList()
    }

    private fun sendCommand(block: suspend (VantageBoard) -> Unit) {
        // Commands are dropped, not queued, while no board exists.
        val activeBoard = board ?: return
        scope.launch { sendCommand(block, activeBoard) }
    }

    // ── Singleton internals ────────────────────────────────────────────────

    companion object {

        private const val TAG = "VisionSession"

        @Volatile
        internal var runtimeInstalled = false

        @Volatile
        private var instance: VisionSession? = null

        @Volatile
        private var sharedModel: Model? = null

        @Synchronized
        fun getInstance(context: Context): VisionSession {
            // getInstance is @Synchronized, so two callers cannot each create a session.
            return instance ?: VisionSession(context.applicationContext).also {
                instance = it
            }
        }

        /**
         * Install shared runtime once per process: board logging, cloud
         * transport, USB network/camera backends, and background bundled model load.
         * Failures of the background model load are logged.
         */
        @Synchronized
        fun installRuntimeOnce(context: Context) {
            if (runtimeInstalled) return
            // The flag is set before the installs run, so if one of them throws, later calls do
            // not try again.
            runtimeInstalled = true

            val app = context.applicationContext
            VisionTelemetry.consoleLevel =
                if (BuildConfig.DEBUG) TelemetrySeverity.Debug else TelemetrySeverity.Info
            Board.setUserAgentApp("svs-darts", "0.1.0")
            CloudTransport.install()
            LinkNetworking.install(app)
            UsbCameras.install(app)

            // Load the bundled lens model off the main thread.
            Thread(
                {
                    runCatching { getOrCreateModel(app).load() }
                        .onFailure { Log.e(TAG, "Failed to load bundled plaintext lens model", it) }
                },
                "eldatro-model-loader"
            ).start()
        }

        @Synchronized
        @Throws(
            PackageManager.NameNotFoundException::class,
            BoardException::class,
            IOException::class
        )
        fun getOrCreateModel(context: Context): Model {
            sharedModel?.let { return it }
            val app = context.applicationContext
            val file = Model.bundled(app)
            val model = Model(file)
            // Cached only after Model.bundled succeeds. A throwing call leaves sharedModel null,
            // and the next call tries again.
            sharedModel = model
            return model
        }

        /** Forward the app's background state to the board runtime once it is installed. */
        fun setBackgrounded(backgrounded: Boolean) {
            // Calls made before the runtime is installed are ignored, not stored.
            if (!runtimeInstalled) return
            Board.setBackgrounded(backgrounded)
        }

        /**
         * Decode [jpeg], halving the size while the longest side stays at least [maxPixels].
         */
        internal fun decodeSampled(jpeg: ByteArray, maxPixels: Int): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // If the bounds decode fails, outWidth and outHeight stay at -1, so with a positive
            // maxPixels the sample stays 1 and the full decode below returns null.
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
            var sample = 1
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            // Doubles the sample size while halving once more would still leave the longest side
            // at or above maxPixels. With longest 4000 and maxPixels 1000: 4000/2 = 2000 gives
            // sample 2, 4000/4 = 1000 gives sample 4, and 4000/8 = 500 stops, so the image decodes
            // at about 1000 px.
            while (longest / (sample * 2) >= maxPixels) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
        }

    }
}
