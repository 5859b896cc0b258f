/*
 * Holds the fixed Int codes that BoardJni passes to and receives from the native engine. They
 * cover scopes, console levels, part kinds, result codes, backends, accelerators, grant bits,
 * input formats, picture kinds and board kinds. The JNI calls take plain Ints, so nothing checks
 * these at compile time, and renumbering a value here silently changes what the native side
 * receives.
 */
package com.obveno.vision.internal

/**
 * Integer constants shared with the native advision engine.
 */
internal object Abi {
    // Scope ids.
    const val SCOPE_COMMON: Int = 0
    const val SCOPE_DETECTOR: Int = 1
    const val SCOPE_VANTAGE: Int = 2
    const val SCOPE_LENS: Int = 3

    // Telemetry console levels.
    const val CONSOLE_SILENT: Int = 0
    /**
     * Levels run from SILENT at 0 to DEBUG at 4, and BoardJni.setConsoleLevel takes the level as a
     * plain Int.
     */
    const val CONSOLE_ERROR: Int = 1
    const val CONSOLE_WARN: Int = 2
    const val CONSOLE_INFO: Int = 3
    const val CONSOLE_DEBUG: Int = 4

    // Part kinds.
    const val PART_STATE: Int = 1
    const val PART_EVENT: Int = 2
    const val PART_REPLY: Int = 3
    const val PART_OVERFLOW: Int = 4

    // Errors.
    const val OK: Int = 0
    /**
     * OK is zero and every error code is negative, so rc < 0 marks a failure, and
     * BoardJni.errorName maps an rc to its name.
     */
    const val E_INVALID: Int = -1
    const val E_UNSUPPORTED: Int = -2
    const val E_TIMEOUT: Int = -3
    const val E_CLOSED: Int = -4
    const val E_VERSION: Int = -5
    const val E_INTERNAL: Int = -6
    const val E_EMPTY: Int = -7
    const val E_FAILED: Int = -8

    // Model backends and accelerators.
    const val BACKEND_DEFAULT: Int = 0
    const val BACKEND_COREML: Int = 1
    const val BACKEND_LITERT: Int = 2
    const val BACKEND_ONNX: Int = 3
    const val BACKEND_OPENCV_DNN: Int = 4

    /**
     * Backends and accelerators both use 0 for the default, and modelCreate takes one of each.
     */
    const val ACCEL_DEFAULT: Int = 0
    const val ACCEL_ANE: Int = 1
    const val ACCEL_GPU: Int = 2
    const val ACCEL_CPU: Int = 3

    // Grant flags.
    const val GRANT_FOUR_CAM: Int = 1 shl 1
    const val GRANT_LINK_SERVER: Int = 1 shl 2

    // Input formats.
    const val FORMAT_BGRA8: Int = 1
    const val FORMAT_NV12: Int = 2
    const val FORMAT_I420: Int = 3
    const val FORMAT_JPEG: Int = 4
    const val FORMAT_H264: Int = 5

    // Lens image kinds.
    const val LENS_PICTURE_LIVE: Int = 1
    const val LENS_PICTURE_WARPED: Int = 2

    // Vantage image kinds.
    const val VANTAGE_PICTURE_LIVE: Int = 1
    const val VANTAGE_PICTURE_CAM: Int = 2
    const val VANTAGE_PICTURE_MOTION: Int = 3
    const val VANTAGE_PICTURE_DETECTION: Int = 4
    const val VANTAGE_PICTURE_MOVEMENT: Int = 5
    const val VANTAGE_PICTURE_THROW_BEFORE: Int = 6
    const val VANTAGE_PICTURE_THROW_AFTER: Int = 7

    const val BOARD_KIND_LENS: Int = 0
    const val BOARD_KIND_VANTAGE: Int = 1
}
