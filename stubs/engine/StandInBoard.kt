// Stand-in for the unavailable native vision engine (libadvision_jni): one simulated board session.
// It detects nothing in pictures; dart hits come as board coordinates from a text file (README,
// "Stand-ins"), frames pushed to app inputs are kept for its pictures, and it answers with the SDK's
// own protocol classes.
package de.eldatro.stubs.engine

import com.obveno.vision.protocol.AutoSelectCamerasCommand
import com.obveno.vision.protocol.BoardState
import com.obveno.vision.protocol.BoardStatus
import com.obveno.vision.protocol.Bed
import com.obveno.vision.protocol.CalibrateCamCommand
import com.obveno.vision.protocol.CamCalibration
import com.obveno.vision.protocol.CamControls
import com.obveno.vision.protocol.CamTuneResult
import com.obveno.vision.protocol.CamTuning
import com.obveno.vision.protocol.CameraControl
import com.obveno.vision.protocol.CameraControlError
import com.obveno.vision.protocol.CameraControlInfo
import com.obveno.vision.protocol.CameraControlItem
import com.obveno.vision.protocol.CameraControlType
import com.obveno.vision.protocol.CameraKind
import com.obveno.vision.protocol.CamStat
import com.obveno.vision.protocol.CamState
import com.obveno.vision.protocol.CamStats
import com.obveno.vision.protocol.Calibration
import com.obveno.vision.protocol.CloudState
import com.obveno.vision.protocol.Code
import com.obveno.vision.protocol.Config
import com.obveno.vision.protocol.ConfigAuthPatch
import com.obveno.vision.protocol.ConfigCamPatch
import com.obveno.vision.protocol.ConfigLinkServerPatch
import com.obveno.vision.protocol.ConfigPatch
import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.Device
import com.obveno.vision.protocol.DeviceFormat
import com.obveno.vision.protocol.DeviceResolution
import com.obveno.vision.protocol.DynamicConfig
import com.obveno.vision.protocol.Ellipse
import com.obveno.vision.protocol.Ellipses
import com.obveno.vision.protocol.GetCamControlsCommand
import com.obveno.vision.protocol.LensConfig
import com.obveno.vision.protocol.LensFrame
import com.obveno.vision.protocol.LensPipelineState
import com.obveno.vision.protocol.LensReport
import com.obveno.vision.protocol.LensRunTrigger
import com.obveno.vision.protocol.LensState
import com.obveno.vision.protocol.Link
import com.obveno.vision.protocol.LinkRoute
import com.obveno.vision.protocol.ModelState
import com.obveno.vision.protocol.ModelStatus
import com.obveno.vision.protocol.Notice
import com.obveno.vision.protocol.NoticeLevel
import com.obveno.vision.protocol.PutLensConfigCommand
import com.obveno.vision.protocol.PutVantageConfigCommand
import com.obveno.vision.protocol.Refusal
import com.obveno.vision.protocol.ResetCamControlsCommand
import com.obveno.vision.protocol.Resolution
import com.obveno.vision.protocol.SetCamControlsCommand
import com.obveno.vision.protocol.SetCameraSourceCommand
import com.obveno.vision.protocol.StartBlocker
import com.obveno.vision.protocol.Stats
import com.obveno.vision.protocol.Status
import com.obveno.vision.protocol.TelemetryBoardResource
import com.obveno.vision.protocol.Throw
import com.obveno.vision.protocol.TuneCamControlsCommand
import com.obveno.vision.protocol.TuneOutcome
import com.obveno.vision.protocol.Turn
import com.obveno.vision.protocol.User
import com.obveno.vision.protocol.VantageConfig
import com.obveno.vision.protocol.VantageDetectionConfig
import com.obveno.vision.protocol.VantageMotionClass
import com.obveno.vision.protocol.VantageMotionConfig
import com.obveno.vision.protocol.VantageMotionState
import com.obveno.vision.protocol.VantagePipelineState
import com.obveno.vision.protocol.VantageReport
import com.obveno.vision.protocol.VantageTakeoutConfig
import com.obveno.vision.protocol.VantageTimings
import com.obveno.vision.protocol.VantageWaitConfig
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal val json = Json { ignoreUnknownKeys = true }

/** The idle value of a protocol class: every required field at its zero value, "none"/"off" for enums. */
internal fun <T> blank(serializer: KSerializer<T>): T = json.decodeFromJsonElement(serializer, blank(serializer.descriptor))

private fun blank(d: SerialDescriptor): JsonElement = when {
    d.isNullable -> JsonNull
    d.isInline -> blank(d.getElementDescriptor(0))
    d.kind == StructureKind.CLASS || d.kind == StructureKind.OBJECT -> JsonObject(
        (0 until d.elementsCount).filterNot(d::isElementOptional)
            .associate { d.getElementName(it) to blank(d.getElementDescriptor(it)) }
    )
    d.kind == StructureKind.LIST -> JsonArray(emptyList())
    d.kind == StructureKind.MAP -> JsonObject(emptyMap())
    d.kind == SerialKind.ENUM -> JsonPrimitive(d.elementNames.firstOrNull { it == "none" || it == "off" } ?: d.getElementName(0))
    d.kind == PrimitiveKind.BOOLEAN -> JsonPrimitive(false)
    d.kind == PrimitiveKind.STRING -> JsonPrimitive("")
    else -> JsonPrimitive(0)
}

/** A patch laid over [old]: objects merge key by key, a null leaves the old value, anything else replaces it. */
internal fun merge(old: JsonElement?, patch: JsonElement): JsonElement = when {
    patch is JsonNull -> old ?: JsonNull
    patch is JsonObject && old is JsonObject -> JsonObject(old + patch.mapValues { (k, v) -> merge(old[k], v) })
    patch is JsonArray -> JsonArray(patch.mapIndexed { i, v -> merge((old as? JsonArray)?.getOrNull(i), v) })
    else -> patch
}

/** One record a reader hands out: `<part>\0<json>` with its kind, and for a reply its id and error. */
internal class Record(val part: String, val json: String, val kind: Int, val id: Long = 0, val error: Int = 0)

internal class Reader {
    val queue = LinkedBlockingQueue<Record>()
}

/** Ends a reader; it stays queued, so every later read sees the end too. */
internal val END = Record("", "", 0)

/** The Link devices this stand-in offers; connecting one makes its cameras the running source. */
internal class StandInLink(val id: String, val label: String, val product: String, val cams: Int)

/** The picture in raw planes: BGRA8 (one plane), NV12 (Y, then U and V interleaved) or I420 (Y, U, V); chroma at half size, BT.601. */
internal fun decodeFrame(format: Int, width: Int, height: Int, planes: Array<ByteBuffer>, rows: IntArray, pixels: IntArray): BufferedImage {
    fun at(p: Int, x: Int, y: Int, add: Int = 0) = planes[p].get(y * rows[p] + x * pixels[p] + add).toInt() and 0xFF
    fun c(f: Double) = f.roundToInt().coerceIn(0, 255)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) {
        image.setRGB(x, y, if (format == 1) at(0, x, y, 2) shl 16 or (at(0, x, y, 1) shl 8) or at(0, x, y) else {
            val l = at(0, x, y).toDouble()
            val u = at(1, x / 2, y / 2) - 128
            val v = (if (format == 2) at(1, x / 2, y / 2, 1) else at(2, x / 2, y / 2)) - 128
            c(l + 1.402 * v) shl 16 or (c(l - 0.344 * u - 0.714 * v) shl 8) or c(l + 1.772 * u)
        })
    }
    return image
}

/** What reached one app input: the size of its last frame, that frame when it could be read, and when frames came. */
internal class PushedInput(val width: Int, val height: Int, val image: BufferedImage?, val times: ArrayDeque<Long>)

/** A camera control the stand-in's cameras offer; a control with an [auto] partner is inactive while that partner is at its top (automatic) value. */
private class Control(val id: CameraControl, val type: CameraControlType, val min: Int, val max: Int, val def: Int, val auto: CameraControl? = null, val menu: List<CameraControlItem> = emptyList())

private val CONTROLS = listOf(
    Control(CameraControl.Brightness, CameraControlType.Integer, -64, 64, 0),
    Control(CameraControl.Contrast, CameraControlType.Integer, 0, 100, 32),
    Control(CameraControl.ExposureMode, CameraControlType.Menu, 1, 3, 3, menu = listOf(CameraControlItem("Manual", 1), CameraControlItem("Aperture Priority", 3))),
    Control(CameraControl.ExposureTime, CameraControlType.Integer, 1, 5000, 157, auto = CameraControl.ExposureMode),
    Control(CameraControl.WhiteBalanceAuto, CameraControlType.CameraControlTypeBoolean, 0, 1, 1),
    Control(CameraControl.WhiteBalanceTemperature, CameraControlType.Integer, 2800, 6500, 4600, auto = CameraControl.WhiteBalanceAuto),
)

internal class StandInBoard(
    internal val type: Int,
    private val dataDir: File,
    private val appSources: Int,
    width: Int,
    height: Int,
    fps: Int,
    private val startImmediately: Boolean,
    apiPort: Int,
    name: String?,
    private val usbCameras: Int,
    internal val model: StandInModel?,
) {
    val readers = CopyOnWriteArrayList<Reader>()
    private var config: JsonElement = merge(
        blank(Config.serializer().descriptor),
        json.encodeToJsonElement(
            ConfigPatch.serializer(),
            ConfigPatch(
                cam = ConfigCamPatch(
                    width = width.takeIf { it > 0 } ?: 1280, height = height.takeIf { it > 0 } ?: 720,
                    fps = fps.takeIf { it > 0 } ?: 30, fpsMax = fps.takeIf { it > 0 } ?: 30,
                ),
                hostPort = apiPort.toString(),
                linkServer = ConfigLinkServerPatch(name = name.orEmpty()),
            )
        )
    )
    private var source: StandInLink? = null
    private var linkDevice: StandInLinkDevice? = null
    private val off = HashSet<Int>()
    internal var opened = false
    private var running = false
    private val calibratedCams = HashSet<Int>()
    private var calibratingCams = emptyList<Int>()
    private var calibratingSince = 0L
    private var event = DetectionEvent.None
    private val throws = ArrayList<Throw>()
    private var hitsRead = 0L
    private val inputs = sortedMapOf<Int, PushedInput>()
    private val controls = HashMap<Int, HashMap<CameraControl, Int>>()
    private var tuning: Triple<Int, Long, (Int, String) -> Unit>? = null
    private var vantageConfig: VantageConfig? = null
    private var lensConfig: LensConfig? = null
    private val reports = ArrayDeque<VantageReport>()
    private val runs = ArrayList<String>()
    @Volatile internal var traceParent = ""

    private val calibrated get() = slots().isNotEmpty() && calibratedCams.containsAll(slots())

    private fun config() = json.decodeFromJsonElement(Config.serializer(), config)

    /** The slots of the running source's cameras that deliver: `usbCameras` local ones, or the Link device's. */
    private fun slots() = (0 until (source?.cams ?: usbCameras)).filter { it !in off }

    private fun status(): BoardStatus = when {
        calibratingSince > 0 -> BoardStatus.Calibrating
        !running -> BoardStatus.Stopped
        EngineStandIn.backgrounded -> BoardStatus.Paused
        throws.size >= 3 -> BoardStatus.Takeout
        else -> BoardStatus.Throw
    }

    private fun turn(status: BoardStatus = status()) =
        Turn(opened && slots().isNotEmpty(), event, running, status, throws.toList())

    private fun boardState(): BoardState {
        val cfg = config()
        val slots = slots()
        val fps = if (running) cfg.cam.fps else 0
        return BoardState(
            camSlotInputs = emptyList(),
            camState = CamState(isOpened = opened && slots.isNotEmpty(), isRunning = running),
            camStats = slots.map { CamStat(fps, cfg.cam.height, it, it, cfg.cam.width) },
            config = cfg,
            stats = Stats(0.0, fps, cfg.cam.height, Runtime.getRuntime().totalMemory(), cfg.cam.width),
            status = blank(Status.serializer()).copy(
                blocker = if (slots.isEmpty()) StartBlocker.NoCamera else StartBlocker.None,
                calibrated = calibrated,
                calibratingCams = calibratingCams,
                cloud = CloudState.Off,
                model = ModelStatus(
                    runtime = "stand-in",
                    state = when { model == null -> ModelState.None; model.loaded -> ModelState.Ready; else -> ModelState.Unloaded },
                ),
                tuningCams = listOfNotNull(tuning?.first),
                version = "engine stand-in",
            ),
            turn = turn(),
        )
    }

    private fun view(): Pair<String, String> = if (type == 2) {
        // Each input with its frames of the last second, and the detections run on demand.
        val now = System.nanoTime()
        val frames = inputs.map { (n, i) ->
            val state = blank(LensPipelineState.serializer())
            val runState = state.copy(
                runStarted = runs.isNotEmpty(), runTrigger = LensRunTrigger.Manual, seq = runs.size, timings = state.timings.copy(inferenceCount = runs.size),
            )
            LensFrame(i.times.count { now - it < 1_000_000_000L }, n, runState, emptyList())
        }
        "lensState" to json.encodeToString(LensState.serializer(), LensState(LensReport(frames, "stand-in")))
    } else {
        val cfg = config()
        val undistorted = (config.jsonObject["cam"]?.jsonObject?.get("fixDistortion") as? JsonPrimitive)?.content == "true"
        val cams = slots().map {
            blank(CamCalibration.serializer()).copy(
                calibrated = it in calibratedCams, calibrating = it in calibratingCams, hasUndistorted = it in calibratedCams && undistorted,
                height = cfg.cam.height, slot = it, width = cfg.cam.width,
            )
        }
        "vantageState" to json.encodeToString(VantagePipelineState.serializer(), VantagePipelineState(Calibration(cams, cams.size, undistorted), reports.lastOrNull()))
    }

    private fun <T> emit(part: String, serializer: KSerializer<T>, value: T, kind: Int) =
        emit(Record(part, json.encodeToString(serializer, value), kind))

    private fun emit(record: Record) = readers.forEach { it.queue.put(record) }

    /** The board snapshot and the pipeline view, after any change. */
    private fun changed() {
        emit("boardState", BoardState.serializer(), boardState(), EngineStandIn.PART_STATE)
        val (part, view) = view()
        emit(Record(part, view, EngineStandIn.PART_STATE))
    }

    private fun turnChanged(event: DetectionEvent, status: BoardStatus = status()) {
        this.event = event
        emit("state", Turn.serializer(), turn(status), EngineStandIn.PART_EVENT)
        emit("boardState", BoardState.serializer(), boardState().copy(turn = turn(status)), EngineStandIn.PART_STATE)
    }

    @Synchronized fun subscribe(reader: Reader) {
        readers += reader
        reader.queue.put(Record("boardState", json.encodeToString(BoardState.serializer(), boardState()), EngineStandIn.PART_STATE))
        val (part, view) = view()
        reader.queue.put(Record(part, view, EngineStandIn.PART_STATE))
        reader.queue.put(Record("devices", json.encodeToString(ListSerializer(Device.serializer()), devices()), EngineStandIn.PART_STATE))
        reader.queue.put(Record("user", json.encodeToString(User.serializer(), blank(User.serializer())), EngineStandIn.PART_STATE))
        reader.queue.put(if (type == 2) Record("lensConfig", json.encodeToString(LensConfig.serializer(), lensConfig()), EngineStandIn.PART_STATE)
            else Record("vantageConfig", json.encodeToString(VantageConfig.serializer(), vantageConfig()), EngineStandIn.PART_STATE))
    }

    /** The board's cameras (USB or the Link device's), then its app inputs, as listDevices names them. */
    private fun devices(): List<Device> {
        val cfg = config()
        val formats = listOf(DeviceFormat("MJPG", listOf(DeviceResolution(listOf(cfg.cam.fps), cfg.cam.height, cfg.cam.width))))
        val cams = source?.let { l -> List(l.cams) { Device("link", "${l.label} camera $it", formats, "${l.id}:$it", CameraKind.Link, 0, 0) } }
            ?: List(usbCameras) { Device("usb-$it", "USB camera $it", formats, "usb:$it", CameraKind.Usb, 0, 0) }
        return cams + (0 until 31).filter { appSources shr it and 1 == 1 }.map { Device("app", "App input $it", formats, "app:$it", CameraKind.Virtual, 0, 0) }
    }

    private fun vantageConfig() = vantageConfig ?: config().let { c ->
        VantageConfig(
            emptyList(), c.cam.height, c.cam.width, VantageDetectionConfig(kernel = c.detection.kernel, threshold = c.detection.threshold), c.cam.fps,
            VantageMotionConfig(kernel = c.motion.kernel, stableNumFrames = c.motion.stableNumFrames, threshold = c.motion.threshold),
            slots().size, VantageTakeoutConfig(), VantageWaitConfig(),
        )
    }

    private fun lensConfig() = lensConfig ?: blank(LensConfig.serializer()).let { it.copy(pipeline = it.pipeline.copy(fps = config().cam.fps, scale = 1.0, zoom = 1.0)) }

    /** The detection settings each camera runs with: the Vantage config's, else defaults scaled to the picture's area and frame rate. */
    private fun dynamicConfig(): DynamicConfig {
        val v = vantageConfig()
        val area = v.camWidth * v.camHeight / (1280.0 * 720.0)
        fun px(n: Int) = (n * area).roundToInt()
        fun fr(n: Int) = (n * v.fps / 30.0).roundToInt().coerceAtLeast(1)
        val d = v.detection
        val m = v.motion
        val t = v.takeout
        val w = v.waits
        return DynamicConfig(
            d.houghThreshold ?: 50, d.minContourArea ?: (40 * area), d.minNewRatio ?: 0.3, d.minNewPixels ?: px(150), w.detection ?: fr(5),
            m.minChange ?: px(200), m.minContourArea ?: (40 * area), m.minDartFrames ?: fr(2), m.minDartPixels ?: px(100),
            m.minHandBackgroundPixels ?: px(8000), m.minHandForegroundPixels ?: px(5000), w.startup ?: fr(30),
            t.stableMultiplier ?: 3, t.minCompletedFrames ?: fr(10), t.minCoverage ?: 0.5, t.minHandFrames ?: fr(5), w.takeout ?: fr(15),
        )
    }

    /** The rings of camera [slot]'s picture (w x h, the board turned by the camera's place) as fitted ellipses and 20 sector-edge points each. */
    private fun ellipses(slot: Int, w: Int, h: Int): Ellipses {
        val scale = minOf(w, h) * 0.45
        fun ring(r: Double) = Ellipse(slot * 90.0 % 360, 2 * r * scale, 2 * r * scale, w / 2.0, h / 2.0)
        fun points(r: Double) = List(20) {
            val a = Math.toRadians(it * 18.0 - 9 + slot * 90)
            listOf((w / 2.0 + r * scale * sin(a)).roundToInt(), (h / 2.0 - r * scale * cos(a)).roundToInt())
        }
        return Ellipses(
            listOf(w / 2, h / 2), ring(DOUBLE_INNER), points(DOUBLE_INNER), ring(1.0), points(1.0),
            ring(TRIPLE_INNER), points(TRIPLE_INNER), ring(TRIPLE_OUTER), points(TRIPLE_OUTER),
        )
    }

    /** Camera [slot]'s controls: the values set on it, else the defaults, and the requests refused. */
    private fun camControls(slot: Int, refused: List<CameraControlError> = emptyList()): CamControls {
        val values = controls.getOrPut(slot) { HashMap() }
        fun value(c: Control) = values[c.id] ?: c.def
        return CamControls(CONTROLS.map { c ->
            val inactive = c.auto != null && CONTROLS.first { it.id == c.auto }.let { value(it) == it.max }
            CameraControlInfo(c.auto, c.def, c.id, inactive, c.max, c.menu, c.min, false, 1, c.type, value(c))
        }, refused)
    }

    /** This board in the telemetry resource. */
    @Synchronized fun resource(): TelemetryBoardResource {
        val link = linkDevice?.link()
        return TelemetryBoardResource(
            calibrated, slots().size, opened, config().auth.boardId, if (type == 2) "lens" else "vantage", link?.state?.status?.info?.firmwareVersion.orEmpty(),
            source?.product.orEmpty(), (link?.route ?: LinkRoute.None).value, model?.file?.name.orEmpty(), "", "stand-in", source?.id ?: "local",
        )
    }

    /** Keeps a frame pushed to app input [input]; [image] is null for one the stand-in cannot read (H.264). */
    @Synchronized fun push(input: Int, width: Int, height: Int, image: BufferedImage?): Int {
        if (input !in 0..30 || appSources shr input and 1 == 0 || width <= 0 || height <= 0) return EngineStandIn.E_INVALID
        val old = inputs[input]
        val times = old?.times ?: ArrayDeque()
        times.addLast(System.nanoTime())
        while (times.size > 120) times.removeFirst()
        inputs[input] = PushedInput(width, height, image ?: old?.image?.takeIf { old.width == width && old.height == height }, times)
        if (old == null || old.width != width || old.height != height) changed()
        return 0
    }

    /** The model was loaded, unloaded or released: the board's status shows it. */
    @Synchronized fun modelChanged() = changed()

    @Synchronized fun open() {
        model?.takeIf { it.released }?.let { it.released = false; it.loaded = true }
        opened = true
        if (startImmediately && slots().isNotEmpty()) running = true
        changed()
    }

    @Synchronized fun close() {
        opened = false
        running = false
        changed()
    }

    @Synchronized fun setCredentials(boardId: String, apiKey: String) {
        config = merge(config, json.encodeToJsonElement(ConfigPatch.serializer(), ConfigPatch(auth = ConfigAuthPatch(apiKey, boardId))))
        changed()
    }

    @Synchronized fun backgrounded() {
        if (running) turnChanged(if (EngineStandIn.backgrounded) DetectionEvent.Paused else DetectionEvent.Resumed)
    }

    /**
     * Runs one command; the reply is an error code (0 = ok) and its payload, a [Refusal] on error,
     * or null when the board answers later through [reply].
     */
    @Synchronized fun command(name: String, arguments: String?, reply: (Int, String) -> Unit): Pair<Int, String>? {
        val args = arguments ?: "{}"
        when (name) {
            "start" -> {
                if (slots().isEmpty()) return refuse(EngineStandIn.E_FAILED, Code.Refused, "no camera on the source")
                running = true
                event = DetectionEvent.Started
            }
            "stop" -> {
                running = false
                event = DetectionEvent.Stopped
            }
            "calibrate", "calibrateCam" -> {
                val cams = if (name == "calibrate") slots() else listOf(json.decodeFromString(CalibrateCamCommand.serializer(), args).slot).filter { it in slots() }
                if (cams.isEmpty()) return refuse(EngineStandIn.E_FAILED, Code.Refused, "no camera to calibrate")
                calibratingCams = cams
                calibratingSince = System.nanoTime()
                event = DetectionEvent.CalibrationStarted
            }
            "reset" -> {
                throws.clear()
                turnChanged(DetectionEvent.ManualReset)
            }
            "setCameraSource" -> {
                val id = json.decodeFromString(SetCameraSourceCommand.serializer(), arguments ?: "{}").deviceId
                val link = EngineStandIn.LINKS.find { it.id == id }
                if (id.isNotEmpty() && link == null) return refuse(EngineStandIn.E_FAILED, Code.Failed, "no Link device $id")
                source = link
                linkDevice = link?.let(::StandInLinkDevice)
                off.clear()
                calibratedCams.clear()
                emit("link", Link.serializer(), linkDevice?.link() ?: blank(Link.serializer()), EngineStandIn.PART_STATE)
                emit("devices", ListSerializer(Device.serializer()), devices(), EngineStandIn.PART_STATE)
            }
            "patchConfig" -> {
                val patch = json.parseToJsonElement(arguments ?: "{}").jsonObject["patch"]?.jsonObject ?: JsonObject(emptyMap())
                // The patch names the host port hostPort; the config keeps it as host.port.
                val port = patch["hostPort"]?.let { mapOf("host" to JsonObject(mapOf("port" to it))) }.orEmpty()
                config = merge(config, JsonObject(patch - "hostPort" + port))
                changed()
                return 0 to json.encodeToString(Config.serializer(), config())
            }
            "getCamStats" -> {
                val cfg = config()
                return 0 to json.encodeToString(CamStats.serializer(), CamStats(slots().map { cfg.cam.fps }, Resolution(cfg.cam.height, cfg.cam.width)))
            }
            "getCamResolution" -> {
                val cfg = config()
                return 0 to json.encodeToString(Resolution.serializer(), Resolution(cfg.cam.height, cfg.cam.width))
            }
            "listDevices" -> return 0 to json.encodeToString(ListSerializer(Device.serializer()), devices())
            "autoSelectCameras" -> {
                val max = json.decodeFromString(AutoSelectCamerasCommand.serializer(), args).maxSlots
                if (max <= 0) return refuse(EngineStandIn.E_INVALID, Code.Failed, "maxSlots must be positive")
                val picked = devices().take(max).map { it.id }
                config = merge(config, json.encodeToJsonElement(ConfigPatch.serializer(), ConfigPatch(cam = ConfigCamPatch(cams = picked))))
                changed()
                return 0 to picked.isNotEmpty().toString()
            }
            "getCamControls", "resetCamControls" -> {
                val slot = if (name == "getCamControls") json.decodeFromString(GetCamControlsCommand.serializer(), args).slot
                    else json.decodeFromString(ResetCamControlsCommand.serializer(), args).slot
                if (slot !in slots()) return noCamera(slot)
                if (name == "resetCamControls") controls.remove(slot)
                return 0 to json.encodeToString(CamControls.serializer(), camControls(slot))
            }
            "setCamControls" -> {
                val set = json.decodeFromString(SetCamControlsCommand.serializer(), args)
                if (set.slot !in slots()) return noCamera(set.slot)
                val refused = set.values.mapNotNull { (key, value) ->
                    val id = CameraControl.entries.find { it.value == key } ?: return refuse(EngineStandIn.E_INVALID, Code.Failed, "no camera control $key")
                    val c = CONTROLS.find { it.id == id }
                    when {
                        c == null -> CameraControlError(id, "not offered by this camera")
                        camControls(set.slot).controls.first { it.id == id }.inactive -> CameraControlError(id, "set automatically by ${c.auto?.value}")
                        value < c.min || value > c.max || c.menu.isNotEmpty() && c.menu.none { it.value.toLong() == value } -> CameraControlError(id, "$value is out of range")
                        else -> null.also { controls.getValue(set.slot)[id] = value.toInt() }
                    }
                }
                return 0 to json.encodeToString(CamControls.serializer(), camControls(set.slot, refused))
            }
            "tuneCamControls" -> {
                val slot = json.decodeFromString(TuneCamControlsCommand.serializer(), args).slot
                if (slot !in slots()) return noCamera(slot)
                tuning?.let { return refuse(EngineStandIn.E_FAILED, Code.Refused, "camera ${it.first} is being tuned") }
                tuning = Triple(slot, System.nanoTime(), reply)
                changed()
                return null
            }
            "cancelTuneCamControls" -> {
                val (slot, _, pending) = tuning ?: return refuse(EngineStandIn.E_FAILED, Code.Refused, "no tuning is running")
                tuning = null
                pending(0, json.encodeToString(CamTuning.serializer(), CamTuning(listOf(CamTuneResult(TuneOutcome.Stopped, slot)))))
            }
            "getEllipses" -> {
                val cfg = config()
                val rings = slots().filter { it in calibratedCams }.associate { it.toString() to ellipses(it, cfg.cam.width, cfg.cam.height) }
                return 0 to json.encodeToString(MapSerializer(String.serializer(), Ellipses.serializer()), rings)
            }
            "getDynamicConfig" -> return 0 to json.encodeToString(ListSerializer(DynamicConfig.serializer()), slots().map { dynamicConfig() })
            "getMotionHistory" -> return 0 to json.encodeToString(ListSerializer(VantageReport.serializer()), reports.toList())
            "getVantageConfig" -> return 0 to json.encodeToString(VantageConfig.serializer(), vantageConfig())
            "putVantageConfig" -> {
                vantageConfig = json.decodeFromString(PutVantageConfigCommand.serializer(), args).config
                return 0 to json.encodeToString(VantageConfig.serializer(), vantageConfig()).also { emit(Record("vantageConfig", it, EngineStandIn.PART_STATE)) }
            }
            "getLensConfig" -> return 0 to json.encodeToString(LensConfig.serializer(), lensConfig())
            "putLensConfig" -> {
                lensConfig = json.decodeFromString(PutLensConfigCommand.serializer(), args).config
                return 0 to json.encodeToString(LensConfig.serializer(), lensConfig()).also { emit(Record("lensConfig", it, EngineStandIn.PART_STATE)) }
            }
            "detect" -> {
                if (model?.loaded != true) return refuse(EngineStandIn.E_FAILED, Code.Refused, "the model is not loaded")
                if (inputs.isEmpty()) return refuse(EngineStandIn.E_FAILED, Code.Refused, "no frames were pushed")
                runs += "run ${runs.size + 1}: " + inputs.entries.joinToString { (n, i) -> "input $n ${i.width}x${i.height}" }
            }
            "lensHistory" -> return 0 to json.encodeToString(String.serializer(), runs.joinToString("\n"))
            "lensInference" -> return 0 to json.encodeToString(
                String.serializer(),
                "${model?.file?.name}: ${if (model?.loaded == true) "loaded" else "not loaded"}, runtime stand-in, ${runs.size} run(s), no detection engine",
            )
            "getUser" -> return 0 to json.encodeToString(User.serializer(), blank(User.serializer()))
            "userBoards", "userClaimBoard", "userCreateBoard" -> return refuse(EngineStandIn.E_FAILED, Code.Refused, "not signed in")
            else -> {
                if (!name.startsWith("link")) return refuse(EngineStandIn.E_UNSUPPORTED, Code.Unsupported, "$name is not supported by the engine stand-in")
                val device = linkDevice ?: return refuse(EngineStandIn.E_FAILED, Code.Refused, "no Link device is the camera source")
                return device.command(name, args, running).also { emit("link", Link.serializer(), device.link(), EngineStandIn.PART_STATE) }
            }
        }
        changed()
        return 0 to "{}"
    }

    private fun refuse(rc: Int, code: Code, message: String) = rc to json.encodeToString(Refusal.serializer(), Refusal(code, message = message))

    private fun noCamera(slot: Int) = refuse(EngineStandIn.E_INVALID, Code.Failed, "no camera in slot $slot")

    /** Finishes a calibration, a camera tuning and a Link speed test, and while running in the foreground plays the lines added to the hits file. */
    @Synchronized fun tick() {
        if (calibratingSince > 0 && System.nanoTime() - calibratingSince > CALIBRATION_NS) {
            calibratingSince = 0
            val done = calibratingCams.filter { it in slots() }
            calibratedCams += done
            calibratingCams = emptyList()
            event = if (done.isNotEmpty()) DetectionEvent.CalibrationFinished else DetectionEvent.CalibrationFailed
            changed()
        }
        tuning?.takeIf { System.nanoTime() - it.second > CALIBRATION_NS }?.let { (slot, _, pending) ->
            tuning = null
            // Tuning settles the exposure: the camera keeps the time the automatic mode reached.
            val outcome = if (slot in slots()) TuneOutcome.Tuned.also { camControls(slot); controls.getValue(slot)[CameraControl.ExposureMode] = 1 } else TuneOutcome.NoControls
            pending(0, json.encodeToString(CamTuning.serializer(), CamTuning(listOf(CamTuneResult(outcome, slot)))))
            changed()
        }
        linkDevice?.takeIf { it.tick() }?.let { emit("link", Link.serializer(), it.link(), EngineStandIn.PART_STATE) }
        if (!running || EngineStandIn.backgrounded) return
        val file = System.getenv("ELDATRO_VISION_HITS")?.let(::File) ?: File(dataDir, "hits.txt")
        if (!file.isFile) return
        if (file.length() < hitsRead) hitsRead = 0
        val bytes = RandomAccessFile(file, "r").use { f ->
            ByteArray((f.length() - hitsRead).toInt()).also { f.seek(hitsRead); f.readFully(it) }
        }
        // Only whole lines; a line still being written waits for its newline.
        val end = bytes.lastIndexOf('\n'.code.toByte()) + 1
        hitsRead += end
        String(bytes, 0, end, Charsets.UTF_8).lines().forEach(::play)
    }

    /** One line of the hits file: `throw X Y`, `takeout`, or `camera SLOT off|on`. */
    private fun play(line: String) {
        val w = line.trim().split(Regex("\\s+"))
        val x = w.getOrNull(1)?.toDoubleOrNull()
        val y = w.getOrNull(2)?.toDoubleOrNull()
        when {
            w[0].isEmpty() || w[0].startsWith("#") -> {}
            w[0] == "throw" && w.size == 3 && x != null && y != null -> {
                throws += hit(x, y)
                motion(VantageMotionClass.Dart)
                turnChanged(DetectionEvent.ThrowDetected)
            }
            w[0] == "takeout" && w.size == 1 -> {
                motion(VantageMotionClass.Takeout)
                turnChanged(DetectionEvent.TakeoutStarted, BoardStatus.TakeoutInProgress)
                throws.clear()
                turnChanged(DetectionEvent.TakeoutFinished)
            }
            w[0] == "camera" && w.size == 3 && w[1].toIntOrNull() != null && w[2] in setOf("on", "off") -> {
                if (w[2] == "off") off += w[1].toInt() else off -= w[1].toInt()
                changed()
            }
            else -> emit("notice", Notice.serializer(), Notice(NoticeLevel.Warning, "hits file: cannot read \"$line\""), EngineStandIn.PART_EVENT)
        }
    }

    /** One motion report per played line: what moved and how many darts the board holds. */
    private fun motion(kind: VantageMotionClass) {
        val state = blank(VantageMotionState.serializer())
            .copy(isDart = kind == VantageMotionClass.Dart, isTakeoutFull = kind == VantageMotionClass.Takeout, motionClass = kind, numDarts = throws.size)
        reports.addLast(VantageReport(state, (reports.lastOrNull()?.seq ?: 0) + 1, blank(VantageTimings.serializer())))
        if (reports.size > 50) reports.removeFirst()
    }

    /**
     * A JPEG of what camera or app input [slot] sees (the first one for -1): the last frame pushed
     * to that app input, else the board and the darts in it, turned by the camera's place.
     */
    @Synchronized fun picture(slot: Int, err: IntArray): ByteArray? {
        inputs[if (slot < 0) inputs.keys.firstOrNull() ?: -1 else slot]?.image?.let { return jpeg(it) }
        val cam = if (slot < 0) slots().firstOrNull() else slot.takeIf { it in slots() }
        if (cam == null) {
            err[0] = EngineStandIn.E_INVALID
            return null
        }
        val size = 240
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.rotate(Math.toRadians(cam * 90.0), size / 2.0, size / 2.0)
        fun disc(r: Double, color: Color) {
            g.color = color
            val px = (r * size * 0.45).toInt()
            g.fillOval(size / 2 - px, size / 2 - px, 2 * px, 2 * px)
        }
        disc(1.0, Color(0xC0392B))
        disc(DOUBLE_INNER, Color(0x1B1B1B))
        disc(TRIPLE_OUTER, Color(0x27AE60))
        disc(TRIPLE_INNER, Color(0xF1E4C3))
        disc(BULL_OUTER, Color(0x27AE60))
        disc(BULL_INNER, Color(0xC0392B))
        g.color = Color.YELLOW
        for (t in throws) {
            val px = size / 2 + (t.coordsX * size * 0.45).toInt()
            val py = size / 2 - (t.coordsY * size * 0.45).toInt()
            g.fillOval(px - 4, py - 4, 8, 8)
        }
        g.dispose()
        return jpeg(image)
    }

    private fun jpeg(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()

    companion object {
        private const val CALIBRATION_NS = 300_000_000L

        // Ring edges of a standard board in mm, over the 170 mm outer edge of the double ring that
        // the app takes as 1.0 (VisionThrowMapper); the app's own spots (triple 0.60, double 0.97,
        // single 0.40, single bull 0.065) fall inside them.
        private const val BULL_INNER = 6.35 / 170
        private const val BULL_OUTER = 15.9 / 170
        private const val TRIPLE_INNER = 99.0 / 170
        private const val TRIPLE_OUTER = 107.0 / 170
        private const val DOUBLE_INNER = 162.0 / 170

        /** Sector numbers clockwise from the top, as TvDisplayStateMapper draws them. */
        private val SECTORS = listOf(20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5)

        /** The throw at board coordinates ([x], [y]), y up, 1.0 the outer edge of the double ring. */
        internal fun hit(x: Double, y: Double): Throw {
            val r = hypot(x, y)
            // Clockwise from the top; each sector spans 18 degrees centred on its number.
            val angle = (Math.toDegrees(atan2(x, y)) + 369.0) % 360.0
            val sector = SECTORS[(angle / 18).toInt() % 20]
            val (number, multiplier, bed) = when {
                r <= BULL_INNER -> Triple(25, 2, Bed.BedDouble)
                r <= BULL_OUTER -> Triple(25, 1, Bed.Single)
                r < TRIPLE_INNER -> Triple(sector, 1, Bed.SingleInner)
                r <= TRIPLE_OUTER -> Triple(sector, 3, Bed.Triple)
                r < DOUBLE_INNER -> Triple(sector, 1, Bed.SingleOuter)
                r <= 1.0 -> Triple(sector, 2, Bed.BedDouble)
                else -> Triple(0, 0, Bed.Outside)
            }
            val name = when (multiplier) { 0 -> "Miss"; 3 -> "T$number"; 2 -> "D$number"; else -> "S$number" }
            return Throw(bed, false, x, y, false, "stand-in", multiplier, number * multiplier, name, number)
        }
    }
}

/** A model the stand-in was given: its file, whether it is loaded, and whether memory pressure released it (it reloads when a board opens). */
internal class StandInModel(val file: File) {
    @Volatile var loaded = false
    @Volatile var released = false
}
