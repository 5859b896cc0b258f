package com.obveno.vision

/** The pixel format codes passed to the native frame push. */
enum class FrameFormat(internal val value: Int) {
    /** One plane, 4 bytes per pixel. */
    BGRA8(1),

    /** Two planes: Y + interleaved UV. */
    NV12(2),

    /** Three planes: Y, U, V; chroma = (width/2, height/2) each. */
    I420(3),
}
