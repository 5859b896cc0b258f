package com.obveno.vision

/**
 * This is file-private, so it does not clash with the TAG declared in UsbCameras.kt.
 */
private const val TAG = "UsbCameraManager"
