// Stand-in for the unavailable native vision engine (libadvision_jni): the JVM half. advision_jni.c
// forwards every external of com.obveno.vision.internal.BoardJni to the method of the same name and
// signature here. Handles are distinct non-zero longs; failures follow BoardJni's contract (0 with a
// negative err[0], negative return codes, null with err[0]).
package de.eldatro.stubs.engine

import com.obveno.vision.protocol.Code
import com.obveno.vision.protocol.LinkActivityFacts
import com.obveno.vision.protocol.LinkBoardActivity
import com.obveno.vision.protocol.LinkBoardFacts
import com.obveno.vision.protocol.LinkBoardHealth
import com.obveno.vision.protocol.LinkDevice
import com.obveno.vision.protocol.Refusal
import com.obveno.vision.protocol.TelemetryMetrics
import com.obveno.vision.protocol.TelemetrySeverity
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlinx.serialization.builtins.ListSerializer

object EngineStandIn {
    // Abi's values.
    internal const val PART_STATE = 1
    internal const val PART_EVENT = 2
    internal const val PART_REPLY = 3
    internal const val E_INVALID = -1
    internal const val E_UNSUPPORTED = -2
    internal const val E_TIMEOUT = -3
    internal const val E_CLOSED = -4
    internal const val E_FAILED = -8
    private val ERROR_NAMES = listOf("ok", "invalid", "unsupported", "timeout", "closed", "version", "internal", "empty", "failed")

    /** The Link device on offer, with two cameras. */
    internal val LINKS = listOf(StandInLink("standin-link", "Stand-in Link", "Link (stand-in)", 2))

    private val lastHandle = AtomicLong()
    private fun newHandle() = lastHandle.incrementAndGet()

    private val boards = ConcurrentHashMap<Long, StandInBoard>()
    private val bases = ConcurrentHashMap<Long, StandInBoard>()
    private val readers = ConcurrentHashMap<Long, Reader>()
    private val models = ConcurrentHashMap<Long, StandInModel>()
    private val browsers = ConcurrentHashMap<Long, Int>()
    private val accounts = ConcurrentHashMap<Long, StandInAccount>()

    @Volatile internal var backgrounded = false
    /** The hooks ModelKeys installed and the file the device key is kept in. */
    @Volatile private var modelKeys: Pair<Any, File>? = null
    private val TRACE_PARENT = Regex("[0-9a-f]{2}-[0-9a-f]{32}-[0-9a-f]{16}-[0-9a-f]{2}")

    init {
        // One daemon thread plays the hits files of all boards and finishes calibrations.
        Executors.newSingleThreadScheduledExecutor { Thread(it, "engine-stand-in").apply { isDaemon = true } }
            .scheduleWithFixedDelay({ bases.values.forEach { runCatching { it.tick() } } }, 50, 50, TimeUnit.MILLISECONDS)
    }

    private fun refusal(err: IntArray, message: String): ByteArray {
        err[0] = E_FAILED
        return json.encodeToString(Refusal.serializer(), Refusal(Code.Refused, message = message)).toByteArray()
    }

    /** `app:N` names app input N. */
    @JvmStatic fun appSourceOf(selector: String): Int = selector.removePrefix("app:").takeIf { it != selector }?.toIntOrNull() ?: E_INVALID

    @JvmStatic fun installCloudTransport(transport: Any?) {}

    @JvmStatic fun setEthernetNetwork(network: Any?) {}

    @JvmStatic fun setUserAgentApp(product: String, version: String) {
        StandInTelemetry.agent = "$product/$version"
    }

    @JvmStatic fun setBackgrounded(backgrounded: Boolean) {
        if (this.backgrounded == backgrounded) return
        this.backgrounded = backgrounded
        bases.values.forEach { it.backgrounded() }
    }

    /** Releases the loaded models no open board runs on; each reloads when a board opens on it. */
    @JvmStatic fun releaseIdleModels() {
        val busy = bases.values.filter { it.opened }.mapNotNull { it.model }.toSet()
        models.values.filter { it.loaded && it !in busy }.forEach { it.loaded = false; it.released = true; modelChanged(it) }
    }

    private fun modelChanged(m: StandInModel) = bases.values.filter { it.model === m }.forEach { it.modelChanged() }

    @JvmStatic fun modelCreate(path: String, backend: Int, accelerator: Int, err: IntArray): Long {
        if (!File(path).isFile || backend !in 0..4 || accelerator !in 0..3) return 0L.also { err[0] = E_INVALID }
        return newHandle().also { models[it] = StandInModel(File(path)) }
    }

    @JvmStatic fun modelLoad(model: Long): Int {
        val m = models[model] ?: return E_INVALID
        if (!m.file.canRead()) return E_FAILED
        // An encrypted model needs the device key from the ModelKeys hooks; the stand-in keeps the key
        // in the hooks' cache file and reads nothing of the model.
        if (m.file.name.endsWith(".enc")) {
            val (hooks, cache) = modelKeys ?: return E_FAILED
            val key = runCatching { hooks.javaClass.getDeclaredMethod("publicKey").apply { isAccessible = true }.invoke(hooks) as String? }.getOrNull()
                ?: return E_FAILED
            cache.parentFile?.mkdirs()
            cache.writeText(key)
        }
        m.loaded = true
        m.released = false
        modelChanged(m)
        return 0
    }

    @JvmStatic fun modelUnload(model: Long): Int = models[model]?.let { it.loaded = false; it.released = false; modelChanged(it); 0 } ?: E_INVALID

    @JvmStatic fun modelDestroy(model: Long) {
        models.remove(model)
    }

    @JvmStatic fun setModelKeys(hooks: Any?, cachePath: String) {
        modelKeys = hooks?.let { it to File(cachePath) }
    }

    @JvmStatic fun setTelemetryExporter() {
        StandInTelemetry.exporting = true
        StandInTelemetry.resourceChanged(bases.values)
    }

    @JvmStatic fun setConsoleLevel(level: Int) {
        StandInTelemetry.consoleLevel = level
    }

    @JvmStatic fun vantageBase(board: Long): Long = boards[board]?.let { b -> bases.entries.first { it.value === b }.key } ?: 0L

    @JvmStatic fun lensBase(board: Long): Long = vantageBase(board)

    @JvmStatic fun lensPicture(board: Long, kind: Int, input: Int, err: IntArray): ByteArray? {
        val b = boards[board] ?: return null.also { err[0] = E_INVALID }
        if (kind !in 1..2) return null.also { err[0] = E_INVALID }
        return b.picture(input, err)
    }

    // The account: nobody is signed in here, and logging in is refused (StandInAccount).

    @JvmStatic fun accountOpen(clientId: String, redirectUri: String, tokenPath: String, listener: Any?, err: IntArray): Long {
        if (clientId.isBlank() || redirectUri.isBlank() || tokenPath.isBlank()) return 0L.also { err[0] = E_INVALID }
        return newHandle().also { accounts[it] = StandInAccount(clientId, redirectUri, File(tokenPath)) }
    }

    @JvmStatic fun accountClose(account: Long) {
        accounts -= account
    }

    @JvmStatic fun accountCreateBoard(account: Long, kind: Int, name: String, err: IntArray): ByteArray? = refusal(err, "not signed in")

    @JvmStatic fun accountClaimBoard(account: Long, kind: Int, boardId: String, name: String, err: IntArray): ByteArray? = refusal(err, "not signed in")

    @JvmStatic fun accountKeepBoard(account: Long, kind: Int, boardId: String, apiKey: String, name: String): Int =
        accounts[account]?.keep(kind, boardId, apiKey, name) ?: E_INVALID

    @JvmStatic fun accountForgetBoard(account: Long, kind: Int): Int = accounts[account]?.forget(kind) ?: E_INVALID

    @JvmStatic fun accountUser(account: Long): ByteArray? = null

    @JvmStatic fun accountBoard(account: Long, kind: Int): ByteArray? = accounts[account]?.board(kind)

    @JvmStatic fun accountBoards(account: Long, kind: Int, err: IntArray): ByteArray? = refusal(err, "not signed in")

    @JvmStatic fun accountLogout(account: Long): Int = if (accounts.containsKey(account)) 0 else E_INVALID

    @JvmStatic fun accountLoginLink(account: Long, url: String): Int = accounts[account]?.finishLogin(url) ?: E_INVALID

    @JvmStatic fun accountLoginRedirect(account: Long, provider: String): String? = accounts[account]?.loginAddress(provider)

    @JvmStatic fun accountRenameBoard(account: Long, kind: Int, name: String, err: IntArray): ByteArray? = refusal(err, "not signed in")

    // Link

    @JvmStatic fun linkBrowserOpen(kind: Int, listener: Any?): Long = newHandle().also { browsers[it] = kind }

    @JvmStatic fun linkBrowserClose(browser: Long) {
        browsers.remove(browser)
    }

    @JvmStatic fun linkBrowserDevices(browser: Long): ByteArray? {
        if (!browsers.containsKey(browser)) return null
        val devices = LINKS.map { LinkDevice(it.cams, it.id, it.label, it.product) }
        return json.encodeToString(ListSerializer(LinkDevice.serializer()), devices).toByteArray()
    }

    @JvmStatic fun linkBoardHealth(facts: ByteArray): ByteArray? = runCatching {
        json.encodeToString(LinkBoardHealth.serializer(), linkHealth(json.decodeFromString(LinkBoardFacts.serializer(), facts.decodeToString()))).toByteArray()
    }.getOrNull()

    @JvmStatic fun linkBoardActivity(facts: ByteArray): ByteArray? = runCatching {
        json.encodeToString(LinkBoardActivity.serializer(), linkActivity(json.decodeFromString(LinkActivityFacts.serializer(), facts.decodeToString()))).toByteArray()
    }.getOrNull()

    // Boards

    @JvmStatic fun errorName(rc: Int): String? = ERROR_NAMES.getOrNull(-rc)

    @JvmStatic fun open(base: Long): Int = bases[base]?.let { it.open(); StandInTelemetry.resourceChanged(bases.values); 0 } ?: E_INVALID

    @JvmStatic fun close(base: Long): Int = bases[base]?.let { it.close(); StandInTelemetry.resourceChanged(bases.values); 0 } ?: E_INVALID

    @JvmStatic fun destroy(base: Long) {
        val b = bases.remove(base) ?: return
        boards.values.remove(b)
        // Ends every reader of the board: each reads E_CLOSED from now on.
        b.readers.forEach { it.queue.put(END) }
        StandInTelemetry.resourceChanged(bases.values)
    }

    @JvmStatic fun subscribe(base: Long): Long {
        val b = bases[base] ?: return 0L
        val reader = Reader()
        b.subscribe(reader)
        return newHandle().also { readers[it] = reader }
    }

    @JvmStatic fun readerClose(reader: Long) {
        val r = readers.remove(reader) ?: return
        bases.values.forEach { it.readers.remove(r) }
    }

    @JvmStatic fun next(reader: Long, timeoutMs: Int, out: IntArray, id: LongArray): ByteArray? {
        val r = readers[reader] ?: return null.also { out[0] = E_CLOSED }
        val record = if (timeoutMs < 0) r.queue.take() else r.queue.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        if (record == null) return null.also { out[0] = E_TIMEOUT }
        if (record === END) {
            r.queue.put(END)
            return null.also { out[0] = E_CLOSED }
        }
        out[0] = 0
        out[1] = record.kind
        out[3] = record.error
        id[0] = record.id
        return (record.part + "\u0000" + record.json).toByteArray()
    }

    private val lastRequest = AtomicLong()

    /** Runs the command at once and queues its reply on [reader], or has the board queue it when done; never blocks. */
    @JvmStatic fun send(type: Int, board: Long, reader: Long, name: String?, arguments: ByteArray?): Long {
        val b = boards[board] ?: return E_INVALID.toLong()
        val r = readers[reader] ?: return E_CLOSED.toLong()
        val request = lastRequest.incrementAndGet()
        val start = System.currentTimeMillis() * 1000
        val reply = { error: Int, payload: String -> r.queue.put(Record(name.orEmpty(), payload, PART_REPLY, request, error)) }
        val answer = runCatching { b.command(name.orEmpty(), arguments?.decodeToString(), reply) }
            .getOrElse { E_INVALID to json.encodeToString(Refusal.serializer(), Refusal(Code.Failed, message = "bad arguments: ${it.message}")) }
        answer?.let { (error, payload) -> reply(error, payload) }
        StandInTelemetry.span(b.traceParent, name.orEmpty(), answer?.first ?: 0, start)
        return request
    }

    @JvmStatic fun vantagePicture(board: Long, kind: Int, camera: Int, warped: Boolean, index: Int, err: IntArray): ByteArray? {
        val b = boards[board] ?: return null.also { err[0] = E_INVALID }
        if (kind !in 1..7) return null.also { err[0] = E_INVALID }
        return b.picture(camera, err)
    }

    // Setters

    @JvmStatic fun setCredentials(base: Long, boardId: String, apiKey: String): Int =
        bases[base]?.let { it.setCredentials(boardId, apiKey); 0 } ?: E_INVALID

    /** A W3C trace context (version-traceid-parentid-flags, lower-case hex) that the board's command spans join; empty clears it. */
    @JvmStatic fun setTraceParent(base: Long, traceparent: String): Int {
        val b = bases[base] ?: return E_INVALID
        if (traceparent.isNotEmpty() && !TRACE_PARENT.matches(traceparent)) return E_INVALID
        b.traceParent = traceparent
        return 0
    }

    @JvmStatic fun setGrants(base: Long, grants: Int): Int = if (bases.containsKey(base)) 0 else E_INVALID

    @JvmStatic fun setCapture(base: Long, zoom: Double, camera: String?): Int = if (bases.containsKey(base)) 0 else E_INVALID

    // Frames: the stand-in keeps the last picture of each app input for its pictures but detects nothing in them.

    @JvmStatic fun pushFrame(base: Long, input: Int, format: Int, width: Int, height: Int, planes: Array<ByteBuffer>?, rowStrides: IntArray?, pixelStrides: IntArray?): Int {
        val b = bases[base] ?: return E_INVALID
        if (format !in 1..3 || planes == null || rowStrides == null || pixelStrides == null || minOf(planes.size, rowStrides.size, pixelStrides.size) < format) return E_INVALID
        val image = runCatching { decodeFrame(format, width, height, planes, rowStrides, pixelStrides) }.getOrNull() ?: return E_INVALID
        return b.push(input, width, height, image)
    }

    @JvmStatic fun pushEncoded(base: Long, input: Int, format: Int, data: ByteArray, width: Int, height: Int): Int {
        val b = bases[base] ?: return E_INVALID
        val image = when (format) {
            4 -> runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull()?.takeIf { it.width == width && it.height == height } ?: return E_INVALID
            // H.264 comes as an Annex B stream, which opens with a start code; the stand-in has no decoder for its pictures.
            5 -> if (data.size > 4 && data[0] == 0.toByte() && data[1] == 0.toByte() && (data[2] == 1.toByte() || data[2] == 0.toByte() && data[3] == 1.toByte())) null else return E_INVALID
            else -> return E_INVALID
        }
        return b.push(input, width, height, image)
    }

    @JvmStatic fun createVantage(dataDir: String, appSources: Int, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, appVersion: String?, account: Long, usbCameras: Int, model: Long, err: IntArray): Long =
        create(1, dataDir, appSources, width, height, fps, startImmediately, apiPort, name, usbCameras, model, err)

    @JvmStatic fun createLens(dataDir: String, appSources: Int, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, appVersion: String?, account: Long, usbCameras: Int, model: Long, err: IntArray): Long =
        create(2, dataDir, appSources, width, height, fps, startImmediately, apiPort, name, usbCameras, model, err)

    private fun create(type: Int, dataDir: String, appSources: Int, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, usbCameras: Int, model: Long, err: IntArray): Long {
        if (dataDir.isEmpty() || model != 0L && !models.containsKey(model) || usbCameras < 0) return 0L.also { err[0] = E_INVALID }
        val dir = File(dataDir).apply { mkdirs() }
        val board = StandInBoard(type, dir, appSources, width, height, fps, startImmediately, apiPort, name, usbCameras, models[model])
        bases[newHandle()] = board
        StandInTelemetry.resourceChanged(bases.values)
        return newHandle().also { boards[it] = board }
    }

    @JvmStatic fun telemetryMetrics(): ByteArray? =
        json.encodeToString(TelemetryMetrics.serializer(), StandInTelemetry.metrics(bases.size)).toByteArray()

    @JvmStatic fun telemetryEmit(event: String, attributes: String, errorCode: String, detail: String): Int =
        StandInTelemetry.emit(event, attributes, errorCode, detail)

    @JvmStatic fun telemetryDebug(tag: String, message: String) {
        StandInTelemetry.record("log", emptyList(), TelemetrySeverity.Debug, "$tag: $message")
    }

    @JvmStatic fun usbCameraAttached(device: String, fd: Int, vendorId: Int, productId: Int, serial: String?, name: String): Int = 0

    @JvmStatic fun usbCameraDetached(device: String): Int = 0

    @JvmStatic fun camOverlay(camCalibration: ByteArray): ByteArray? = null
}
