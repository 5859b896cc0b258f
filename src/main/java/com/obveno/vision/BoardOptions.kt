package com.obveno.vision

import java.io.File

/**
 * The static parameters a session is created with.
 *
 * @property dataDirectory the directory for the board host's data.
 * @property appSources the OR-combined sources the board may use, as a
 *   bit mask.
 * @property width the sensor width in pixels, or 0 to keep the host's
 *   built-in value.
 * @property height the sensor height in pixels, or 0 to keep the
 *   built-in value.
 * @property fps the target capture rate, or 0 to keep the built-in
 *   value.
 * @property startImmediately whether the board host starts the board's
 *   capture as soon as the session is created.
 * @property apiPort the local API port.
 * @property name the device name.
 * @property appVersion the app version.
 * @property account the Obveno account to attach to the board host
 *   at creation.
 * @property usbCameras how many USB cameras attach to the session at
 *   creation.
 */
data class BoardOptions(
    val dataDirectory: File,
    val appSources: Int = 1,
    val width: Int = 0,
    val height: Int = 0,
    val fps: Int = 0,
    val startImmediately: Boolean = true,
    val apiPort: Int = 0,
    val name: String = "",
    val appVersion: String = "",
    val account: Account? = null,
    val usbCameras: Int = 0
)
