/*
 * Opens a native Vantage board and exposes its pipeline state, active config and rendered
 * pictures. The companion's create builds the native board, wraps it in a Handle and fetches
 * initial snapshots of the BoardState and VantageState parts. The constructors hand the handle and
 * BoardState snapshot to Board, then seed pipelineState from the VantageState snapshot. After init
 * starts reading, receive replaces the pipeline state or config as updates arrive. picture renders
 * through the same handle.
 */
package com.obveno.vision

import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.VantageConfig
import com.obveno.vision.protocol.VantagePipelineState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement

/** A Vantage-class board: the generic [Board] services plus the Vantage pipeline — its
 *  [pipelineState], the active [config], and render-able [picture]s. */
public class VantageBoard private constructor(handle: Handle, views: Map<Part, String>) :
    Board(handle, views.getValue(Part.BoardState)) {
    @Throws(BoardException::class)
    public constructor(options: BoardOptions, model: Model? = null) : this(create(options, model))

    /**
     * Lets create run once while its pair feeds both the handle and the views.
     */
    private constructor(created: Pair<Handle, Map<Part, String>>) : this(created.first, created.second)

    /**
     * Seeded from the creation snapshot; getValue throws if that snapshot is absent.
     */
    private val _pipelineState = MutableStateFlow(
        wireJson.decodeFromString(VantagePipelineState.serializer(), views.getValue(Part.VantageState))
    )
    /**
     * Stays null until the first VantageConfig part reaches receive.
     */
    private val _config = MutableStateFlow<VantageConfig?>(null)
    /** The Vantage pipeline state. */
    public val pipelineState: StateFlow<VantagePipelineState> = _pipelineState.asStateFlow()
    /** The active config, once known, else null. */
    public val config: StateFlow<VantageConfig?> = _config.asStateFlow()

    /**
     * Placed after the flows because Kotlin runs initializers in declaration order, so reading any
     * earlier could reach receive with the flows still null.
     */
    init { startReading() }

    /**
     * Returns true only for the two Vantage parts it decodes, and false for any other part.
     */
    override fun receive(part: Part, data: JsonElement): Boolean {
        when (part) {
            Part.VantageState -> _pipelineState.value =
                wireJson.decodeFromJsonElement(VantagePipelineState.serializer(), data)
            Part.VantageConfig -> _config.value =
                wireJson.decodeFromJsonElement(VantageConfig.serializer(), data)
            else -> return false
        }
        return true
    }

    // ---- Pictures -------------------------------------------------------------------------------

    /** Render a picture for [kind] from [camera] (`-1` by default), optionally [warped], at [index].
     *  Throws [BoardException] with the native error code when nothing is rendered. */
    public suspend fun picture(
        kind: VantagePicture,
        camera: Int = -1,
        warped: Boolean = false,
        index: Int = 0,
    ): ByteArray = blocking {
        // The native call writes its error code into slot 0.
        val err = IntArray(1)
        // A null result means nothing was rendered, and err[0] holds the reason.
        handle.board { BoardJni.vantagePicture(it, kind.value, camera, warped, index, err) }
            ?: throw BoardException(err[0])
    }

    private companion object {
        @Throws(BoardException::class)
        fun create(options: BoardOptions, model: Model?): Pair<Handle, Map<Part, String>> {
            val err = IntArray(1)
            // A missing account or model is passed as 0L.
            val board = BoardJni.createVantage(
                options.dataDirectory.path, options.appSources, options.width, options.height, options.fps,
                options.startImmediately, options.apiPort, options.name, options.appVersion,
                options.account?.handle ?: 0L, options.usbCameras, model?.live() ?: 0L, err,
            )
            val handle = Handle.create(board, err, 1, BoardJni::vantageBase, options.usbCameras)
            return handle to handle.views(Part.BoardState, Part.VantageState)
        }
    }
}
