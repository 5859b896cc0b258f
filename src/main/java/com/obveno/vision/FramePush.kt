package com.obveno.vision

import android.graphics.Rect
import androidx.camera.core.ImageProxy

/**
 * Hands the three YUV planes of a CameraX [ImageProxy] to a [Board], each buffer starting at the
 * even-aligned crop origin, together with its row and pixel strides.
 */

/**
 * The even-aligned analysis rectangle in buffer coordinates.
 *
 * 4:2:0 chroma covers 2x2 luma blocks, so left/top are rounded down to even and width/height are
 * rounded down to even; both origin and extent are always even.
 */
fun ImageProxy.pushRect(): Rect {
    val crop = cropRect
    // Clearing bit 0 rounds down to even, so left 5 becomes 4 and width 641 becomes 640.
    val left = crop.left and 1.inv()
    val top = crop.top and 1.inv()
    val width = (crop.width() and 1.inv())
    val height = (crop.height() and 1.inv())
    return Rect(left, top, left + width, top + height)
}

/**
 * Pushes this frame to the board as [input] (default 0). The analysis [pushRect] is exactly what reaches
 * the engine.
 */
@Throws(BoardException::class)
fun ImageProxy.pushInto(board: Board, input: Int = 0) {
    val rect = pushRect()

    val buffers = Array(3) { i ->
        val plane = planes[i]
        val shift = if (i == 0) 0 else 1 // Y at full res; U/V at half res (4:2:0)
        val colLeft = rect.left shr shift
        val rowTop = rect.top shr shift
        // Left 4, top 2, chroma row stride 320, pixel stride 2 gives 1*320 + 2*2 = 324.
        val offset = rowTop * plane.rowStride + colLeft * plane.pixelStride
        // The duplicate moves its own position, leaving the plane buffer's position and limit
        // untouched.
        val dup = plane.buffer.duplicate()
        dup.position(offset)
        dup.slice() // independent position/limit starting at the crop origin
    }

    // Pixel strides tell planar from semi-planar layouts, so both arrive under one format code.
    board.push(
        format = FrameFormat.I420,
        width = rect.width(),
        height = rect.height(),
        planes = buffers,
        rowStrides = IntArray(3) { i -> planes[i].rowStride },
        pixelStrides = IntArray(3) { i -> planes[i].pixelStride }, // 1 = planar, 2 = semi-planar
        input = input,
    )
}
