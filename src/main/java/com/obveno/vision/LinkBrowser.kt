package com.obveno.vision

import com.obveno.vision.internal.Abi
import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.LinkDevice
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

/**
 * Browses for LINK devices of one kind and keeps the list in [devices]. Close it when done (or use `.use`):
 * an open browse holds a native handle.
 */
class LinkBrowser(kind: BoardKind) : AutoCloseable {
    /**
     * getAndSet(0) in close hands the nonzero handle to just one caller, so the native close runs
     * once even from several threads.
     */
    private val handle = AtomicLong()

    private val _devices = MutableStateFlow<List<LinkDevice>>(emptyList())
    /** The devices found so far, replaced whole on each change. */
    val devices: StateFlow<List<LinkDevice>> = _devices.asStateFlow()

    init {
        handle.set(BoardJni.linkBrowserOpen(kind.value, this))
        // Zero means the native browser couldn't open.
        if (handle.get() == 0L) throw BoardException(Abi.E_INVALID)
        // Loads whatever the browser already holds.
        changed()
    }

    override fun close() = handle.getAndSet(0L).takeIf { it != 0L }.let { if (it != null) BoardJni.linkBrowserClose(it) }

    // Reloads the device list from the native browser; a list that fails to decode is ignored.
    // Synchronized so two concurrent updates can't apply out of order.
    private fun changed() {
        synchronized(this) {
            // No bytes leaves the current list unchanged.
            val bytes = BoardJni.linkBrowserDevices(handle.get()) ?: return
            runCatching { wireJson.decodeFromString(ListSerializer(LinkDevice.serializer()), bytes.decodeToString()) }
                .onSuccess { _devices.value = it }
        }
    }
}
