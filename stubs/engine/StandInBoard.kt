// Stand-in for the unavailable native vision engine (libadvision_jni): one simulated board session.
// It sees no pictures; dart hits come as board coordinates from a text file (README, "Vision engine
// stand-in"), and it answers with the SDK's own protocol classes.
package de.eldatro.stubs.engine

import com.obveno.vision.protocol.BoardState
import com.obveno.vision.protocol.BoardStatus
import com.obveno.vision.protocol.Bed
import com.obveno.vision.protocol.CamCalibration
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
import com.obveno.vision.protocol.LensReport
import com.obveno.vision.protocol.LensState
import com.obveno.vision.protocol.Link
import com.obveno.vision.protocol.LinkRoute
import com.obveno.vision.protocol.ModelState
import com.obveno.vision.protocol.ModelStatus
import com.obveno.vision.protocol.Notice
import com.obveno.vision.protocol.NoticeLevel
import com.obveno.vision.protocol.Refusal
import com.obveno.vision.protocol.Resolution
import com.obveno.vision.protocol.SetCameraSourceCommand
import com.obveno.vision.protocol.StartBlocker
import com.obveno.vision.protocol.Stats
import com.obveno.vision.protocol.Status
import com.obveno.vision.protocol.Throw
import com.obveno.vision.protocol.Turn
import com.obveno.vision.protocol.VantagePipelineState
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlin.math.atan2
import kotlin.math.hypot
import kotlinx.serialization.KSerializer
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

internal class StandInBoard(
    private val type: Int,
    private val dataDir: File,
    width: Int,
    height: Int,
    fps: Int,
    private val startImmediately: Boolean,
    apiPort: Int,
    name: String?,
    private val usbCameras: Int,
    private val model: StandInModel?,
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
    private val off = HashSet<Int>()
    private var opened = false
    private var running = false
    private var calibrated = false
    private var calibratingSince = 0L
    private var event = DetectionEvent.None
    private val throws = ArrayList<Throw>()
    private var hitsRead = 0L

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
                calibratingCams = if (calibratingSince > 0) slots else emptyList(),
                cloud = CloudState.Off,
                model = ModelStatus(
                    runtime = "stand-in",
                    state = when { model == null -> ModelState.None; model.loaded -> ModelState.Ready; else -> ModelState.Unloaded },
                ),
                version = "engine stand-in",
            ),
            turn = turn(),
        )
    }

    private fun view(): Pair<String, String> = if (type == 2) {
        "lensState" to json.encodeToString(LensState.serializer(), LensState(blank(LensReport.serializer())))
    } else {
        val cfg = config()
        val undistorted = (config.jsonObject["cam"]?.jsonObject?.get("fixDistortion") as? JsonPrimitive)?.content == "true"
        val cams = slots().map {
            blank(CamCalibration.serializer()).copy(
                calibrated = calibrated, calibrating = calibratingSince > 0, hasUndistorted = calibrated && undistorted,
                height = cfg.cam.height, slot = it, width = cfg.cam.width,
            )
        }
        "vantageState" to json.encodeToString(VantagePipelineState.serializer(), VantagePipelineState(Calibration(cams, cams.size, undistorted)))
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
    }

    @Synchronized fun open() {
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

    /** Runs one command; the reply is an error code (0 = ok) and its payload, a [Refusal] on error. */
    @Synchronized fun command(name: String, arguments: String?): Pair<Int, String> {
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
            "calibrate" -> {
                if (slots().isEmpty()) return refuse(EngineStandIn.E_FAILED, Code.Refused, "no camera to calibrate")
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
                off.clear()
                calibrated = false
                val route = if (link == null) LinkRoute.None else LinkRoute.Wifi
                val state = blank(Link.serializer()).copy(
                    cameraSource = id, cameraSourceLabel = link?.label.orEmpty(), cameraSourceProduct = link?.product.orEmpty(), route = route,
                )
                emit("link", Link.serializer(), state, EngineStandIn.PART_STATE)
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
            else -> return refuse(EngineStandIn.E_UNSUPPORTED, Code.Unsupported, "$name is not supported by the engine stand-in")
        }
        changed()
        return 0 to "{}"
    }

    private fun refuse(rc: Int, code: Code, message: String) = rc to json.encodeToString(Refusal.serializer(), Refusal(code, message = message))

    /** Finishes a calibration and, while running in the foreground, plays the lines added to the hits file. */
    @Synchronized fun tick() {
        if (calibratingSince > 0 && System.nanoTime() - calibratingSince > CALIBRATION_NS) {
            calibratingSince = 0
            calibrated = slots().isNotEmpty()
            event = if (calibrated) DetectionEvent.CalibrationFinished else DetectionEvent.CalibrationFailed
            changed()
        }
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
                turnChanged(DetectionEvent.ThrowDetected)
            }
            w[0] == "takeout" && w.size == 1 -> {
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

    /** A JPEG of what camera [slot] sees (the first camera for -1): the board and the darts in it, turned by the camera's place. */
    @Synchronized fun picture(slot: Int, err: IntArray): ByteArray? {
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
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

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

/** A model the stand-in was given: its file, and whether it is loaded. */
internal class StandInModel(val file: File) {
    @Volatile var loaded = false
}
