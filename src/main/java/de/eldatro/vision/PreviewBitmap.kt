package de.eldatro.vision

import android.graphics.Bitmap

/** Decodes the preview JPEG sampled to 640 px. */
internal suspend fun decodePreviewBitmap(jpeg: ByteArray): Bitmap? =
    VisionSession.decodeSampled(jpeg, 640)
