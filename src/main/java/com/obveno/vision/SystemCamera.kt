package com.obveno.vision

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Display
import android.view.Surface
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.obveno.vision.internal.BoardJni
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The in-process Android camera that feeds one [Board] input. [bind] it once to a lifecycle with the
 * app's preview and use cases; the built-in [ImageAnalysis] is then bound or unbound on its own
 * whenever the board config selects (or stops selecting) this instance's input for one of its cams.
 *
 * Each frame, once the camera has settled, is pushed to the board, and the live zoom ratio and lens
 * label are echoed back via `Board.setCapture`. Zoom is one clamped ratio exposed through [zoom];
 * [setZoom] changes it and [commitZoom] hands the final value to [onZoomCommitted].
 *
 * [close] clears the capture echo, stops watching the display and unbinds everything.
 */
class SystemCamera(
    context: Context,
    internal val board: Board,
    /** The one Board input this binding pushes. */
    private val input: Int = 0,
    /** Zoom capabilities; can be changed later through [options]. */
    options: Options = Options(),
) : AutoCloseable {

    /** Opt-in relations around the default 1x zoom baseline. */
    data class Options(
        /** Whether zoom is enabled at all. `false` pins the range to 1x. */
        val zoom: Boolean = true,
        /** Allow ratios below 1x when the camera advertises them. */
        val ultraWide: Boolean = false,
        /** Allow zoom up to [MAX_DIGITAL_ZOOM] instead of stopping at the optical ceiling. */
        val digitalZoom: Boolean = false,
    )

    data class Zoom(
        val min: Float = NO_ZOOM,
        val max: Float = NO_ZOOM,
        val current: Float = NO_ZOOM,
        /** Label of the active physical lens, when known. */
        val lens: String? = null,
    ) {
        /**
         * False when min equals max, e.g. with zoom disabled or on a camera without zoom.
         */
        val hasRange: Boolean get() = max > min
    }

    data class State(
        /** Whether the config selects the system cam. */
        val active: Boolean = true,
        /** True while the built-in camera is (re)binding and its first frames are dropped. */
        val isSwitching: Boolean = false,
        /** Current analysis frame size, rounded down to even. `0` before the first frame. */
        val frameWidth: Int = 0,
        val frameHeight: Int = 0,
    )

    private val appContext = context.applicationContext

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val _zoom = MutableStateFlow(Zoom())
    val zoom: StateFlow<Zoom> = _zoom.asStateFlow()

    /** A change re-clamps the current zoom to the new range and applies it to the bound camera. */
    var options: Options = options
        set(value) {
            if (value == field) return
            field = value
            // With no camera bound, only the field changes; the next attachZoom applies the new
            // options through range().
            val published = camera?.cameraInfo?.zoomState?.value ?: return
            val (lo, hi) = range(published.minZoomRatio, published.maxZoomRatio)
            val current = _zoom.value.current.coerceIn(lo, hi)
            _zoom.update { it.copy(min = lo, max = hi, current = current) }
            camera?.cameraControl?.setZoomRatio(current)
        }

    /** Persistence hook for a user-committed ratio, called by [commitZoom]. */
    @Volatile
    var onZoomCommitted: ((Float) -> Unit)? = null

    /** Supplies the zoom ratio to restore each time the camera is bound. */
    @Volatile
    var zoomToRestore: (() -> Float)? = null

    private val main = Handler(Looper.getMainLooper())

    /** Single-thread executor for the frame callback and the `Board.setCapture` echo, so analysis
     *  never runs on the main thread. */
    private val analyzer = Executors.newSingleThreadExecutor()
    /**
     * Fixed at construction from the config. A zero width and height still yields a valid Size.
     * Only the short edge is re-read on each bind.
     */
    private val longEdge = board.state.value.config.cam.let { maxOf(it.width, it.height) }
        .coerceAtLeast(1)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var provider: ProcessCameraProvider? = null
    private var owner: LifecycleOwner? = null
    private var appPreview: Preview? = null
    private var appUseCases: List<UseCase> = emptyList()
    private var displayListener: DisplayManager.DisplayListener? = null
    private var analysis: ImageAnalysis? = null
    // The currently bound built-in camera, or null while unbound.
    private var camera: Camera? = null
    private var zoomObserver: Observer<ZoomState>? =
        null

    // Physical camera id -> lens label, rebuilt on every attach.
    private var lensLabels: Map<String, String> = emptyMap()
    // Watches capture results to tell when the camera has settled and which physical lens is active.
    private val readiness = Readiness()

    /* Frames waited for readiness since the last bind. */
    @Volatile
    private var frames = 0

    // `settled`: readiness reached (or timed out) since the last bind; `closed`: [close] ran (stop re-binding).
    @Volatile
    private var settled = false
    private var closed = false
    private var binding =
        false
    private var ceiling = NO_ZOOM
    @Volatile
    private var switchFrames = SWITCH_FRAMES

    /** Bind the app's [preview] and [useCases] together with the built-in [ImageAnalysis].
     *  Later calls replace the app use cases, rebinding only if the camera is currently bound.
     *  The built-in camera binds and unbinds with the board config on its own. */
    fun bind(owner: LifecycleOwner, preview: Preview? = null, vararg useCases: UseCase) {
        check(!closed) { "closed" }
        // Already set up: swap the app use cases, rebinding only if the camera is bound right now.
        if (binding) {
            // Unbind while the old preview and use-case fields are still set, because
            // unbindBuiltIn unbinds exactly those. Replacing them first would leave the old ones
            // bound.
            val wasActive = camera != null
            if (wasActive) unbindBuiltIn()
            this.owner = owner
            appPreview = preview
            appUseCases = useCases.toList()
            if (wasActive) bindBuiltIn()
            return
        }
        // Set before the provider arrives, so a second bind during that wait only swaps fields.
        // bindBuiltIn picks them up later.
        binding = true
        this.owner = owner
        appPreview = preview
        appUseCases = useCases.toList()
        watchRotation()
        val providerFuture = ProcessCameraProvider.getInstance(appContext)
        providerFuture.addListener({
            // close can run before the provider future completes.
            if (closed) return@addListener
            provider = providerFuture.get()
            // Follow the config: active while any configured cam selects this instance's input.
            scope.launch {
                // distinctUntilChanged means apply runs only when selection flips, not on every
                // board state update.
                board.state.map { st -> st.config.cam.cams.any(::pushes) }
                    .distinctUntilChanged().collect { selected -> apply(selected) }
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    /** Set the zoom ratio, clamped to the current range, and apply it to the bound camera. */
    fun setZoom(ratio: Float) {
        val clamped = ratio.coerceIn(_zoom.value.min, _zoom.value.max)
        _zoom.update { it.copy(current = clamped) }
        camera?.cameraControl?.setZoomRatio(clamped)
    }

    /** End a gesture: hand [Zoom.current] to [onZoomCommitted]. */
    fun commitZoom() {
        onZoomCommitted?.invoke(_zoom.value.current)
    }

    /** Stop following the config, clear the capture echo and release the camera. */
    override fun close() {
        // Idempotent; later calls do nothing.
        if (closed) return
        closed = true
        // Cancelled first so the config collector cannot rebind during teardown.
        scope.cancel()
        // Cleared on the analyzer thread, behind a frame in flight, so its echo cannot overwrite it.
        analyzer.execute { runCatching { board.setCapture(0f, null) } }
        displayListener?.let { displayManager().unregisterDisplayListener(it) }
        displayListener = null
        unbindBuiltIn()
        // shutdown still runs queued tasks, including a pending capture clear, waiting at most 500
        // ms.
        analyzer.shutdown()
        runCatching { analyzer.awaitTermination(500, TimeUnit.MILLISECONDS) }
    }

    /** Whether [selector] names this instance's own input as its app source. */
    internal fun pushes(selector: String): Boolean = BoardJni.appSourceOf(selector) == input

    internal fun apply(active: Boolean) {
        // Before the provider arrives there is nothing to bind against.
        if (closed || provider == null) return
        _state.update { it.copy(active = active) }
        if (active) {
            // Already bound, so the switching counter and state are left untouched.
            if (
                camera != null
            ) return
            // Drop the first SWITCH_FRAMES frames after binding.
            switchFrames = 0
            // Show the switching state until those frames have passed.
            _state.update { it.copy(isSwitching = true) }
            bindBuiltIn()
        } else {
            // Unbind first, then clear the capture echo on the analyzer thread behind any pending frame.
            unbindBuiltIn()
            // Unbound means no range, so the zoom resets to the 1x default.
            _zoom.value = Zoom()
            // The analyzer is a single thread, so this clear runs after any frame already queued.
            // That frame's own setCapture echo cannot overwrite the cleared value.
            analyzer.execute { runCatching { board.setCapture(0f, null) } }
            _state.update { it.copy(isSwitching = false) }
        }
    }

    private fun bindBuiltIn() {
        val provider = provider ?: return
        val owner = owner ?: return
        // Drop whatever is currently bound before binding afresh.
        provider.unbindAll()
        // Request the configured frame size in landscape orientation (long edge first); CameraX
        // falls back to the closest available size.
        val cam = board.state.value.config.cam
        val shortEdge = minOf(cam.width, cam.height).coerceAtLeast(1)
        val resolution = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(
                ResolutionStrategy(
                    Size(longEdge, shortEdge),
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                ),
            )
            .build()
        // A slow analyzer drops older frames instead of queueing them.
        val builder = ImageAnalysis.Builder()
            .setBackpressureStrategy(
                ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST,
            )
            .setOutputImageFormat(
                ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888,
            )
            .setResolutionSelector(resolution)
            .setOutputImageRotationEnabled(
                true,
            )
            .setTargetRotation(displayRotation())
        // The capture callback has to be attached to the builder before build().
        Camera2Interop.Extender(builder).setSessionCaptureCallback(readiness.callback)

        val analysis =
            builder.build()
                .also { it.setAnalyzer(analyzer, this::onFrame) }
        // Keep the app's preview aligned with the current display rotation.
        appPreview?.setTargetRotation(displayRotation())

        // Reset before binding so frames of the new session are not judged by the previous
        // session's readiness.
        settled = false
        frames = 0
        // Fresh readiness state for the bind being entered.
        readiness.reset()
        val useCases = buildList {
            add(analysis)
            appPreview?.let(::add)
            addAll(appUseCases)
        }
        val bound = try {
            provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, *useCases.toTypedArray())
        } catch (e: Exception) {
            VisionTelemetry.emit(TelemetryEvent.CAMERA_SYSTEM_BIND_FAILED, e)
            _state.update { it.copy(isSwitching = false) }
            return
        }
        this.analysis = analysis
        camera = bound
        attachZoom(bound)
    }

    private fun unbindBuiltIn() {
        // Remove the observer before camera is nulled. A leftover observer would keep rewriting
        // _zoom from the old camera.
        zoomObserver?.let { o -> camera?.cameraInfo?.zoomState?.removeObserver(o) }
        zoomObserver = null
        val useCases = buildList {
            analysis?.let(::add)
            appPreview?.let(::add)
            addAll(appUseCases)
        }
        // With no provider yet, or a rejected unbind, this is a no-op.
        if (useCases.isNotEmpty()) runCatching { provider?.unbind(*useCases.toTypedArray()) }
        // Stop the analyzer; a later bind attaches a fresh analysis anyway.
        analysis?.clearAnalyzer()
        analysis = null
        camera = null
    }

    /** Publish the frame size, skip the switching and unsettled frames, push the rest to the board
     *  and echo the current zoom and lens back via `Board.setCapture`. */
    private fun onFrame(frame: ImageProxy) {
        // use closes the ImageProxy on every return path. CameraX delivers no further frames until
        // it is closed.
        frame.use { image ->
            if (closed) return
            // Round down to even for the 4:2:0 chroma planes.
            val w = image.cropRect.width() and 1.inv()
            val h = image.cropRect.height() and 1.inv()
            if (_state.value.frameWidth != w || _state.value.frameHeight != h) {
                _state.update { it.copy(frameWidth = w, frameHeight = h) }
            }
            // Drop the first frames after a bind, then leave the switching state.
            if (switchFrames < SWITCH_FRAMES) {
                switchFrames++
                if (switchFrames == SWITCH_FRAMES) {
                    _state.update { it.copy(isSwitching = false) }
                }
                return
            }
            // Wait for readiness, but no longer than FOCUS_TIMEOUT_FRAMES frames.
            if (!settled) {
                var ready = true
                if (!readiness.settled()) {
                    frames++
                    if (frames < FOCUS_TIMEOUT_FRAMES) ready = false
                }
                settled = ready
                if (!settled) return
            }
            // A failed push is reported, but the capture echo below still runs.
            runCatching { image.pushInto(board, input) }.exceptionOrNull()?.let {
                VisionTelemetry.emit(TelemetryEvent.CAMERA_SYSTEM_PUSH_FAILED, it)
            }
            // A null active id keeps the previous lens. An id with no label sets the lens to null.
            readiness.activePhysicalId?.let { physicalId ->
                val lens = lensLabels[physicalId]
                if (lens != _zoom.value.lens) {
                    _zoom.update { it.copy(lens = lens) }
                }
            }
            runCatching {
                board.setCapture(_zoom.value.current, _zoom.value.lens)
            }
        }
    }

    private fun displayManager(): DisplayManager = appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    /**
     * Falls back to ROTATION_0 when the default display is unavailable.
     */
    private fun displayRotation(): Int = displayManager().getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0

    /** Register once a display listener that keeps the analysis and preview target rotation in
     *  step with the default display. */
    private fun watchRotation() {
        if (displayListener != null) return
        // Kept in the listener so rotation is reapplied only when it actually changes.
        var rotation = displayRotation()
        val listener =
            object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(id: Int) = Unit
                override fun onDisplayRemoved(id: Int) = Unit

                override fun onDisplayChanged(id: Int) {
                    val next = displayRotation()
                    if (id == Display.DEFAULT_DISPLAY && next != rotation) {
                        rotation = next
                        analysis?.targetRotation = next
                        appPreview?.targetRotation = next
                    }
                }
            }
        displayListener = listener
        // Callbacks run on the main thread, the same thread that binds.
        displayManager().registerDisplayListener(listener, main)
    }

    /** Read the device's camera geometry once, then re-clamp on each zoom-state change. If
     *  [zoomToRestore] is set, its ratio takes priority and is clamped to this device; otherwise
     *  the setpoint starts at 1x. */
    private fun attachZoom(camera: Camera) {
        // The ceiling must be set before range() below reads it. Until the first attach it stays
        // at 1x.
        ceiling = CameraOptics.ceiling(camera, longEdge)
        lensLabels = CameraOptics.lensLabels(camera)
        val published = camera.cameraInfo.zoomState.value
        val (lo, hi) = range(published?.minZoomRatio ?: NO_ZOOM, published?.maxZoomRatio ?: NO_ZOOM)
        val restored =
            zoomToRestore?.invoke()?.coerceIn(lo, hi) ?: NO_ZOOM.coerceIn(lo, hi)
        _zoom.value = Zoom(lo, hi, restored)
        camera.cameraControl.setZoomRatio(restored)

        val observer = Observer<ZoomState> { z ->
            val (lo, hi) = range(z.minZoomRatio, z.maxZoomRatio)
            // Only the range follows the camera here. The current setpoint is re-clamped but not
            // re-applied.
            _zoom.update { it.copy(min = lo, max = hi, current = it.current.coerceIn(lo, hi)) }
        }
        zoomObserver = observer
        // Tied to the owner's lifecycle, so the observer stops on destroy even without unbind.
        owner?.let { camera.cameraInfo.zoomState.observe(it, observer) }
    }

    /** The zoom range [options] allow within the camera's advertised one. */
    private fun range(advertisedMin: Float, advertisedMax: Float): Pair<Float, Float> {
        // Example: advertised 0.6–10 with a ceiling of 2 gives 1–2, 0.6–2 with ultraWide, and 1–4
        // with digitalZoom. The low end is capped at hi, so min never exceeds max.
        if (!options.zoom) return NO_ZOOM to NO_ZOOM
        val hi = minOf(if (options.digitalZoom) MAX_DIGITAL_ZOOM else ceiling, advertisedMax)
            .coerceAtLeast(NO_ZOOM)
        val floorCap = if (options.ultraWide) advertisedMin else advertisedMin.coerceAtLeast(NO_ZOOM)
        return floorCap.coerceAtMost(hi) to hi
    }

    companion object {
        private const val NO_ZOOM = 1.0f
        private const val MAX_DIGITAL_ZOOM = 4.0f
        /** Frames dropped after a bind before pushing resumes. */
        private const val SWITCH_FRAMES = 3
        /** Frames to wait for readiness before pushing anyway. */
        private const val FOCUS_TIMEOUT_FRAMES = 90
    }
}
