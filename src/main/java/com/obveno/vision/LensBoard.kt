/*
 * Opens a lens board natively, waits for its first board and lens states, then keeps two state
 * flows current. The private companion builds the handle and first views before any constructor
 * body runs; the pair constructor splits them, and Board takes the board state. receive stores
 * lens state and config parts in the flows and returns false for any other part, and picture
 * fetches encoded image bytes through the handle.
 */
package com.obveno.vision

import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.LensConfig
import com.obveno.vision.protocol.LensReport
import com.obveno.vision.protocol.LensState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement

/** A board that shows what its cameras see. */
class LensBoard private constructor(
    handle: Handle,
    views: Map<Part, String>,
) : Board(handle, views.getValue(Part.BoardState)) {

    /**
     * create must run before delegating, so its pair passes through the private pair constructor
     * to be split into handle and views.
     */
    constructor(options: LensOptions) : this(create(options))

    private constructor(created: Pair<Handle, Map<Part, String>>) : this(created.first, created.second)

    /**
     * Seeded from the lens state that create already waited for.
     */
    private val _pipelineState = MutableStateFlow(
        wireJson.decodeFromString(LensState.serializer(), views.getValue(Part.LensState)).lens,
    )
    private val _config = MutableStateFlow<LensConfig?>(null)

    /** The latest pipeline report; null while the board's state carries none. */
    val pipelineState: StateFlow<LensReport?> = _pipelineState.asStateFlow()
    /** The latest lens configuration; null until the board sends one. */
    val config: StateFlow<LensConfig?> = _config.asStateFlow()

    init {
        // Placed after the flow initializers, which run in declaration order, so the flows exist
        // before reading starts.
        startReading()
    }

    override fun receive(part: Part, data: JsonElement): Boolean {
        when (part) {
            Part.LensState -> _pipelineState.value = wireJson.decodeFromJsonElement(LensState.serializer(), data).lens
            Part.LensConfig -> _config.value = wireJson.decodeFromJsonElement(LensConfig.serializer(), data)
            else -> return false
        }
        return true
    }

    /** The chosen picture of camera [input] as encoded image bytes. */
    suspend fun picture(kind: LensPicture, input: Int = 0): ByteArray = blocking {
        val err = IntArray(1)
        // A null result means the native call failed and left its code in err[0].
        handle.board { BoardJni.lensPicture(it, kind.value, input, err) } ?: throw BoardException(err[0])
    }

    private companion object {
        fun create(options: LensOptions): Pair<Handle, Map<Part, String>> {
            val err = IntArray(1)
            val board = options.board
            // If the native create returns 0, Handle.create throws with err[0]; otherwise lensBase
            // derives the base handle from it.
            val handle = Handle.create(
                BoardJni.createLens(
                    board.dataDirectory.path, board.appSources, board.width, board.height, board.fps, board.startImmediately,
                    board.apiPort, board.name, board.appVersion, board.account?.handle ?: 0L, board.usbCameras, options.model.live(), err,
                ),
                err, 2, BoardJni::lensBase, board.usbCameras,
            )
            // On failure, views destroys the board before throwing, so a failed constructor leaves
            // nothing open.
            return handle to handle.views(Part.BoardState, Part.LensState)
        }
    }
}
