package com.obveno.vision

import com.obveno.vision.internal.Abi
import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.BoardState
import com.obveno.vision.protocol.Device
import com.obveno.vision.protocol.Link
import com.obveno.vision.protocol.Notice
import com.obveno.vision.protocol.Turn
import com.obveno.vision.protocol.User
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement

/**
 * One board's session. [state] is its latest snapshot, [events] the turn changes and notices in
 * arrival order. Commands suspend until the board replies.
 */
public abstract class Board internal constructor(internal val handle: Handle, boardState: String) {
    /**
     * A malformed initial state throws from the constructor.
     */
    private val _state = MutableStateFlow(wireJson.decodeFromString(BoardState.serializer(), boardState))
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    private val _link = MutableStateFlow<Link?>(null)
    private val _user = MutableStateFlow<User?>(null)

    private val _events = MutableSharedFlow<BoardEvent?>(
        extraBufferCapacity = EVENT_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    public val state: StateFlow<BoardState> = _state.asStateFlow()
    public val devices: StateFlow<List<Device>> = _devices.asStateFlow()
    public val link: StateFlow<Link?> = _link.asStateFlow()
    public val user: StateFlow<User?> = _user.asStateFlow()

    // A null sentinel, emitted when reading finishes, ends every collector; a subscriber that
    // arrives after that is handed one on subscription.
    @Volatile
    private var ended = false
    /**
     * A shared flow replays nothing, so a subscriber that arrives after the sentinel was emitted
     * would wait forever without the onSubscription check.
     */
    public val events: Flow<BoardEvent> = _events
        .onSubscription { if (ended) emit(null) }
        .takeWhile { it != null }
        .filterNotNull()

    private val pending = HashMap<Long, CompletableDeferred<String>>()

    /**
     * Start the connection. On failure the handle is released and [BoardException] is thrown.
     */
    @Throws(BoardException::class)
    public fun open() {
        // Marked opened before the native call; if that fails, closed and released undo it before
        // check throws.
        handle.base { base ->
            handle.opened()
            val rc = BoardJni.open(base)
            if (rc != 0) {
                handle.closed()
                handle.released()
            }
            check(rc)
        }
    }

    /**
     * End the connection and release its resources.
     */
    @Throws(BoardException::class)
    public fun close() {
        handle.base { base ->
            if (handle.usbCameras > 0) UsbCameras.flushDisconnected()
            handle.closed()
            check(BoardJni.close(base))
            // Reached only when the native close succeeds; on failure check throws first.
            handle.released()
        }
    }

    /**
     * Destroy the native session, if it still exists, without reporting errors.
     */
    public fun destroy() {
        // Null when the session was already destroyed, so repeated calls do nothing.
        handle.destroy()?.let { base ->
            if (handle.usbCameras > 0) UsbCameras.flushDisconnected()
            handle.closed()
            BoardJni.destroy(base)
        }
    }

    /** The board id and API key under which the connection runs. */
    @Throws(BoardException::class)
    public fun setCredentials(boardId: String, apiKey: String) {
        handle.base { check(BoardJni.setCredentials(it, boardId, apiKey)) }
    }

    /**
     * Continue a caller trace in the connection; an absent value is passed on as empty.
     */
    @Throws(BoardException::class)
    public fun setTraceParent(traceparent: String?) {
        // The engine takes an empty string for no trace parent.
        handle.base { check(BoardJni.setTraceParent(it, traceparent ?: "")) }
    }

    /** Set the capture zoom and camera. */
    @Throws(BoardException::class)
    internal fun setCapture(zoom: Float, camera: String?) {
        handle.base { check(BoardJni.setCapture(it, zoom.toDouble(), camera)) }
    }

    /**
     * Set the granted permissions, passed to the engine as a bit mask.
     */
    @Throws(BoardException::class)
    public fun setGrants(grants: Set<Grant>) {
        // Each grant sets its own bit; grants with bits 1 and 4 give 5, and an empty set gives 0.
        handle.base { check(BoardJni.setGrants(it, grants.fold(0) { acc, g -> acc or g.bit })) }
    }

    /**
     * Hand the board one raw frame, given as planes with their row and pixel strides.
     */
    @Throws(BoardException::class)
    public fun push(
        format: FrameFormat,
        width: Int,
        height: Int,
        planes: Array<ByteBuffer>,
        rowStrides: IntArray,
        pixelStrides: IntArray,
        input: Int = 0
    ) {
        handle.base {
            check(
                BoardJni.pushFrame(
                    it,
                    input,
                    format.value,
                    width,
                    height,
                    planes,
                    rowStrides,
                    pixelStrides
                )
            )
        }
    }

    /** Hand JPEG pictures to the board. */
    @Throws(BoardException::class)
    public fun pushJpeg(jpeg: ByteArray, width: Int, height: Int, input: Int = 0) {
        handle.base { check(BoardJni.pushEncoded(it, input, Abi.FORMAT_JPEG, jpeg, width, height)) }
    }

    /** Hand H.264 data to the board. */
    @Throws(BoardException::class)
    public fun pushH264(h264: ByteArray, width: Int, height: Int, input: Int = 0) {
        handle.base { check(BoardJni.pushEncoded(it, input, Abi.FORMAT_H264, h264, width, height)) }
    }

    private suspend fun reply(name: String, arguments: String?): String {
        val waiting = CompletableDeferred<String>()
        // Sending and registering the id share the lock that deliver and finish take. A reply that
        // arrives at once waits until its id is in pending, and finish either runs first, so ended
        // is seen here, or later fails this request with the rest.
        synchronized(pending) {
            // Same code finish uses for requests still waiting when reading ends.
            if (ended) throw BoardException(Abi.E_CLOSED)
            val id = handle.board {
                BoardJni.send(
                    handle.type,
                    it,
                    handle.reader,
                    name,
                    arguments?.toByteArray(Charsets.UTF_8)
                )
            }
            // A negative id is an error code, not a request id.
            if (id < 0) throw BoardException(id.toInt())
            pending[id] = waiting
        }
        return waiting.await()
    }

    internal suspend fun command(name: String, arguments: String?) {
        reply(name, arguments)
    }

    internal suspend fun <R> command(name: String, arguments: String?, serializer: KSerializer<R>): R {
        val result = reply(name, arguments)
        return wireJson.decodeFromString(serializer, result)
    }

    internal fun startReading() {
        // A daemon thread, so reading never keeps the process alive.
        thread(isDaemon = true, name = "obveno.vision.reader") {
            val out = IntArray(4)
            val id = LongArray(1)
            while (true) {
                // Fills out[0] with the result code, out[1] with the kind, out[3] with a reply's
                // error and id[0] with the reply id.
                val packed = BoardJni.next(handle.reader, -1, out, id)
                if (packed == null) {
                    val rc = out[0]
                    // -4 means the handle has ended; any other failure is reported.
                    if (rc != Abi.E_CLOSED) VisionTelemetry.emit(
                        TelemetryEvent.BOARD_PART_READ_FAILED,
                        BoardException(rc)
                    )
                    // -6 is not final; keep reading.
                    if (rc == Abi.E_INTERNAL) continue
                    if (rc == Abi.E_CLOSED) handle.released()
                    finish()
                    break
                }
                // The packed record is the Part type in UTF-8, one zero byte, then the JSON
                // payload.
                val split = packed.indexOf(0)
                val type = String(packed, 0, split, Charsets.UTF_8)
                val json = String(packed, split + 1, packed.size - split - 1, Charsets.UTF_8)
                deliver(out[1], type, json, id[0], out[3])
            }
        }
    }

    private fun deliver(kind: Int, type: String, json: String, id: Long, error: Int) {
        if (kind == Abi.PART_REPLY) {
            // A reply whose id is no longer pending, such as one arriving after finish, is
            // dropped.
            val waiting = synchronized(pending) { pending.remove(id) }
            // A nonzero error becomes an exception built from the code and the JSON payload.
            if (error == 0) waiting?.complete(json)
            else waiting?.completeExceptionally(BoardException.of(error, json))
            return
        }
        // Unknown Parts and malformed payloads never throw.
        val part = Part.of(type) ?: return
        try {
            val data = wireJson.parseToJsonElement(json)
            // Base Parts are handled first, so a subclass never receives them.
            if (!receiveCommon(part, data)) receive(part, data)
        } catch (_: Exception) {
        }
    }

    /** The state every variant shares. Return `true` when the Part was this base's own. */
    private fun receiveCommon(part: Part, data: JsonElement): Boolean {
        when (part) {
            Part.BoardState -> _state.value =
                wireJson.decodeFromJsonElement(BoardState.serializer(), data)
            Part.State -> {
                val turn = wireJson.decodeFromJsonElement(Turn.serializer(), data)
                // tryEmit never suspends, so a slow collector cannot stall the reader thread.
                _events.tryEmit(BoardEvent.TurnChanged(turn.event, turn))
            }
            Part.Notice -> _events.tryEmit(
                BoardEvent.NoticeGiven(wireJson.decodeFromJsonElement(Notice.serializer(), data))
            )
            Part.Devices -> _devices.value =
                wireJson.decodeFromJsonElement(ListSerializer(Device.serializer()), data)
            Part.Link -> _link.value = wireJson.decodeFromJsonElement(Link.serializer(), data)
            Part.User -> _user.value = wireJson.decodeFromJsonElement(User.serializer(), data)
            // The platform cameras were released.
            Part.CamerasReleased -> handle.released()
            else -> return false
        }
        return true
    }

    private fun finish() {
        val waiting = synchronized(pending) {
            // Set under the lock before pending is emptied, so no request can register after this
            // snapshot and wait forever.
            ended = true
            pending.values.toList().also { pending.clear() }
        }
        // Ends every events collector.
        _events.tryEmit(null)
        // Completed outside the lock; each awaiting reply throws BoardException(-4).
        for (request in waiting) request.completeExceptionally(BoardException(Abi.E_CLOSED))
        handle.release()
    }

    /** Map a binding result; an error raises [BoardException], zero does not. */
    protected fun check(rc: Int) {
        if (rc != 0) throw BoardException(rc)
    }

    /** Take one Part a subclass owns. Return `true` when this subclass delivers it. */
    internal abstract fun receive(part: Part, data: JsonElement): Boolean

    public companion object {
        /**
         * Tell the engine and the USB cameras whether the host is in the background. Process-wide.
         */
        @JvmStatic public fun setBackgrounded(backgrounded: Boolean) {
            // Backgrounding flushes cameras and tells the engine before the cameras; foregrounding
            // tells the cameras first, the reverse order.
            if (backgrounded) {
                UsbCameras.flushDisconnected()
                BoardJni.setBackgrounded(true)
                UsbCameras.setBackgrounded(true)
            } else {
                UsbCameras.setBackgrounded(false)
                BoardJni.setBackgrounded(false)
            }
        }

        /** Tell the engine the app's product name and version for its user agent. */
        @JvmStatic public fun setUserAgentApp(product: String, version: String) {
            BoardJni.setUserAgentApp(product, version)
        }

        /** Run one blocking call on the IO dispatcher. */
        internal suspend fun <T> blocking(block: () -> T): T =
            withContext(Dispatchers.IO) { block() }

        /**
         * Events a board's [events] queue buffers before the oldest are dropped.
         */
        private const val EVENT_BUFFER = 1024
    }
}
