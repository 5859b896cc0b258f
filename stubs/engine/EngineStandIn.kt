// Stand-in for the unavailable native vision engine (libadvision_jni): the JVM half. advision_jni.c
// forwards every external of com.obveno.vision.internal.BoardJni to the method of the same name and
// signature here. Handles are distinct non-zero longs; failures follow BoardJni's contract (0 with a
// negative err[0], negative return codes, null with err[0]).
package de.eldatro.stubs.engine

import com.obveno.vision.protocol.Code
import com.obveno.vision.protocol.LinkDevice
import com.obveno.vision.protocol.Refusal
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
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
    private val accounts = ConcurrentHashMap.newKeySet<Long>()

    @Volatile internal var backgrounded = false
    @Volatile private var consoleLevel = 0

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

    @JvmStatic fun setUserAgentApp(product: String, version: String) {}

    @JvmStatic fun setBackgrounded(backgrounded: Boolean) {
        if (this.backgrounded == backgrounded) return
        this.backgrounded = backgrounded
        bases.values.forEach { it.backgrounded() }
    }

    @JvmStatic fun releaseIdleModels() {}

    @JvmStatic fun modelCreate(path: String, backend: Int, accelerator: Int, err: IntArray): Long {
        if (!File(path).isFile) return 0L.also { err[0] = E_INVALID }
        return newHandle().also { models[it] = StandInModel(File(path)) }
    }

    @JvmStatic fun modelLoad(model: Long): Int {
        val m = models[model] ?: return E_INVALID
        if (!m.file.canRead()) return E_FAILED
        m.loaded = true
        return 0
    }

    @JvmStatic fun modelUnload(model: Long): Int = models[model]?.let { it.loaded = false; 0 } ?: E_INVALID

    @JvmStatic fun modelDestroy(model: Long) {
        models.remove(model)
    }

    @JvmStatic fun setModelKeys(hooks: Any?, cachePath: String) {}

    @JvmStatic fun setTelemetryExporter() {}

    @JvmStatic fun setConsoleLevel(level: Int) {
        consoleLevel = level
    }

    @JvmStatic fun vantageBase(board: Long): Long = boards[board]?.let { b -> bases.entries.first { it.value === b }.key } ?: 0L

    @JvmStatic fun lensBase(board: Long): Long = vantageBase(board)

    @JvmStatic fun lensPicture(board: Long, kind: Int, input: Int, err: IntArray): ByteArray? {
        val b = boards[board] ?: return null.also { err[0] = E_INVALID }
        if (kind !in 1..2) return null.also { err[0] = E_INVALID }
        return b.picture(input, err)
    }

    // The account: nobody is signed in here, and logging in is refused.

    @JvmStatic fun accountOpen(clientId: String, redirectUri: String, tokenPath: String, listener: Any?, err: IntArray): Long =
        newHandle().also { accounts += it }

    @JvmStatic fun accountClose(account: Long) {
        accounts -= account
    }

    @JvmStatic fun accountCreateBoard(account: Long, kind: Int, name: String, err: IntArray): ByteArray? = refusal(err, "not signed in")

    @JvmStatic fun accountClaimBoard(account: Long, kind: Int, boardId: String, name: String, err: IntArray): ByteArray? = refusal(err, "not signed in")

    @JvmStatic fun accountKeepBoard(account: Long, kind: Int, boardId: String, apiKey: String, name: String): Int = E_UNSUPPORTED

    @JvmStatic fun accountForgetBoard(account: Long, kind: Int): Int = 0

    @JvmStatic fun accountUser(account: Long): ByteArray? = null

    @JvmStatic fun accountBoard(account: Long, kind: Int): ByteArray? = null

    @JvmStatic fun accountBoards(account: Long, kind: Int, err: IntArray): ByteArray? = refusal(err, "not signed in")

    @JvmStatic fun accountLogout(account: Long): Int = 0

    @JvmStatic fun accountLoginLink(account: Long, url: String): Int = E_UNSUPPORTED

    @JvmStatic fun accountLoginRedirect(account: Long, provider: String): String? = null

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

    @JvmStatic fun linkBoardHealth(facts: ByteArray): ByteArray? = null

    @JvmStatic fun linkBoardActivity(facts: ByteArray): ByteArray? = null

    // Boards

    @JvmStatic fun errorName(rc: Int): String? = ERROR_NAMES.getOrNull(-rc)

    @JvmStatic fun open(base: Long): Int = bases[base]?.let { it.open(); 0 } ?: E_INVALID

    @JvmStatic fun close(base: Long): Int = bases[base]?.let { it.close(); 0 } ?: E_INVALID

    @JvmStatic fun destroy(base: Long) {
        val b = bases.remove(base) ?: return
        boards.values.remove(b)
        // Ends every reader of the board: each reads E_CLOSED from now on.
        b.readers.forEach { it.queue.put(END) }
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

    /** Runs the command at once and queues its reply on [reader]; never blocks. */
    @JvmStatic fun send(type: Int, board: Long, reader: Long, name: String?, arguments: ByteArray?): Long {
        val b = boards[board] ?: return E_INVALID.toLong()
        val r = readers[reader] ?: return E_CLOSED.toLong()
        val request = lastRequest.incrementAndGet()
        val (error, payload) = runCatching { b.command(name.orEmpty(), arguments?.decodeToString()) }
            .getOrElse { E_INVALID to json.encodeToString(Refusal.serializer(), Refusal(Code.Failed, message = "bad arguments: ${it.message}")) }
        r.queue.put(Record(name.orEmpty(), payload, PART_REPLY, request, error))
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

    @JvmStatic fun setTraceParent(base: Long, traceparent: String): Int = if (bases.containsKey(base)) 0 else E_INVALID

    @JvmStatic fun setGrants(base: Long, grants: Int): Int = if (bases.containsKey(base)) 0 else E_INVALID

    @JvmStatic fun setCapture(base: Long, zoom: Double, camera: String?): Int = if (bases.containsKey(base)) 0 else E_INVALID

    // Frames: the stand-in takes them but detects nothing in them.

    @JvmStatic fun pushFrame(base: Long, input: Int, format: Int, width: Int, height: Int, planes: Array<ByteBuffer>?, rowStrides: IntArray?, pixelStrides: IntArray?): Int =
        if (bases.containsKey(base)) 0 else E_INVALID

    @JvmStatic fun pushEncoded(base: Long, input: Int, format: Int, data: ByteArray, width: Int, height: Int): Int =
        if (bases.containsKey(base)) 0 else E_INVALID

    @JvmStatic fun createVantage(dataDir: String, appSources: Int, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, appVersion: String?, account: Long, usbCameras: Int, model: Long, err: IntArray): Long =
        create(1, dataDir, width, height, fps, startImmediately, apiPort, name, usbCameras, model, err)

    @JvmStatic fun createLens(dataDir: String, appSources: Int, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, appVersion: String?, account: Long, usbCameras: Int, model: Long, err: IntArray): Long =
        create(2, dataDir, width, height, fps, startImmediately, apiPort, name, usbCameras, model, err)

    private fun create(type: Int, dataDir: String, width: Int, height: Int, fps: Int, startImmediately: Boolean, apiPort: Int, name: String?, usbCameras: Int, model: Long, err: IntArray): Long {
        if (dataDir.isEmpty() || model != 0L && !models.containsKey(model) || usbCameras < 0) return 0L.also { err[0] = E_INVALID }
        val dir = File(dataDir).apply { mkdirs() }
        val board = StandInBoard(type, dir, width, height, fps, startImmediately, apiPort, name, usbCameras, models[model])
        bases[newHandle()] = board
        return newHandle().also { boards[it] = board }
    }

    @JvmStatic fun telemetryMetrics(): ByteArray? = null

    @JvmStatic fun telemetryEmit(event: String, attributes: String, errorCode: String, detail: String): Int = 0

    @JvmStatic fun telemetryDebug(tag: String, message: String) {
        if (consoleLevel >= 4) System.err.println("$tag: $message")
    }

    @JvmStatic fun usbCameraAttached(device: String, fd: Int, vendorId: Int, productId: Int, serial: String?, name: String): Int = 0

    @JvmStatic fun usbCameraDetached(device: String): Int = 0

    @JvmStatic fun camOverlay(camCalibration: ByteArray): ByteArray? = null
}
