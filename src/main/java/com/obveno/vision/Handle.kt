package com.obveno.vision

import com.obveno.vision.internal.Abi
import com.obveno.vision.internal.BoardJni

// All calls on a board go through its handle, which counts them so the reader closes only once none is running.
internal class Handle(
    private val typed: Long,
    /** The board type code this board was opened as. */
    val type: Int,
    private val common: Long,
    /** How many USB cameras this board holds; 0 when it isn't the kind that claims them. */
    val usbCameras: Int,
) {
    /**
     * Guards open and holdsUsb; separate from this handle's own monitor, which counts calls.
     */
    private val usbLock = Any()
    private var open = false
    private var holdsUsb = false

    /** Runs [call] with the typed board handle. */
    fun <T> board(call: (Long) -> T): T {
        enter()
        return try {
            call(typed)
        } finally {
            // leave() is true only for the last call to finish after release(); that caller closes
            // the reader, outside the monitor.
            if (leave()) BoardJni.readerClose(reader)
        }
    }

    /** Runs [call] with the shared base board handle. */
    fun <T> base(call: (Long) -> T): T {
        enter()
        return try {
            call(common)
        } finally {
            if (leave()) BoardJni.readerClose(reader)
        }
    }

    private fun <T> during(handle: Long, call: (Long) -> T): T {
        enter()
        return try {
            call(handle)
        } finally {
            if (leave()) BoardJni.readerClose(reader)
        }
    }

    // enter and leave share release's monitor, so no call enters once reading has stopped or the board is destroyed,
    // and the check and the count are one step.
    @Synchronized private fun enter() {
        // Throws once release() or destroy() has run. The check and the count happen under one
        // monitor, so release() can't slip between them.
        if (destroyed || !reading) { throw BoardException(Abi.E_CLOSED) }
        calls += 1
    }

    @Synchronized private fun leave(): Boolean { calls -= 1; return closeReader() }

    private fun closeReader(): Boolean {
        // The reader closes only when reading has stopped and no call is in flight. readerClosed
        // makes sure exactly one caller ever gets true.
        if (reading || calls > 0 || readerClosed) return false
        readerClosed = true
        return true
    }

    val reader: Long
    private var reading: Boolean
    private var calls: Int = 0
    private var readerClosed = false
    private var destroyed = false

    init {
        val subscribed = BoardJni.subscribe(common)
        // The constructor throws here, so no one else will own common; it is destroyed before the
        // throw.
        if (subscribed == 0L) {
            BoardJni.destroy(common)
            throw BoardException(BoardException.Code.INTERNAL, "could not subscribe")
        }
        reader = subscribed
        reading = true
    }

    @Synchronized fun destroy(): Long? {
        // Only the first call gets the base handle to dispose of; later calls get null. After
        // this, enter() rejects new calls.
        if (destroyed) return null
        destroyed = true
        return common
    }

    // The open state and the camera claim change under one monitor, so two threads opening or closing at once
    // can never leave the claim out of step with the board it guards.
    fun opened() = synchronized(usbLock) {
        open = true
        // holdsUsb keeps repeated opened() calls from claiming the cameras more than once.
        if (usbCameras > 0 && !holdsUsb) {
            holdsUsb = true
            UsbCameras.acquire(usbCameras)
        }
    }

    fun closed() = synchronized(usbLock) { open = false }

    // Gives the cameras back once the board is no longer open.
    fun released() = synchronized(usbLock) {
        if (!open && holdsUsb) {
            holdsUsb = false
            UsbCameras.release()
        }
    }

    /**
     * Waits up to five seconds for the first state of each of [types] from the reader. On failure
     * the reader and the board are released and destroyed before the throw, as nobody owns them yet.
     */
    fun views(vararg types: Part): Map<Part, String> {
        fun fail(e: BoardException): Nothing {
            release()
            destroy()?.let(BoardJni::destroy)
            throw e
        }
        val views = HashMap<Part, String>()
        val out = IntArray(4)
        val fetch = LongArray(1)
        // 5_000_000_000 ns is five seconds. nanoTime is monotonic, so clock changes don't shift
        // the deadline.
        val deadline = System.nanoTime() + 5_000_000_000L
        while (System.nanoTime() < deadline && views.size < types.size) {
            val bytes = BoardJni.next(reader, 250, out, fetch)
            if (bytes == null) {
                // A null with out[0] of -3 is polled again until the deadline; any other code is
                // thrown.
                if (out[0] != Abi.E_TIMEOUT) fail(BoardException(out[0]))
                continue
            }
            // part name and body are separated by a zero byte
            val split = bytes.indexOf(0)
            val part = Part.of(String(bytes, 0, split, Charsets.UTF_8))
            if (part != null && part in types) views[part] = String(bytes, split + 1, bytes.size - split - 1, Charsets.UTF_8)
        }
        // If any requested part is still missing at the deadline, nothing is returned.
        if (views.size < types.size) {
            fail(BoardException(BoardException.Code.INTERNAL, "the board sent no state"))
        }
        return views
    }

    fun release() {
        val dispose: Boolean
        // the reader closes only once nobody uses it: whoever drops the last use closes it.
        synchronized(this) {
            // Once reading is false, enter() rejects new calls. The reader closes here if none is
            // running; otherwise the last leave() closes it.
            reading = false
            dispose = closeReader()
        }
        if (dispose) BoardJni.readerClose(reader)
    }

    companion object {
        fun create(
            board: Long,
            err: IntArray,
            type: Int,
            base: (Long) -> Long,
            usbCameras: Int,
        ): Handle = if (board != 0L) Handle(board, type, base(board), usbCameras) else throw BoardException(err[0])
    }
}
