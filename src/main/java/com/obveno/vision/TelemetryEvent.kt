/*
 * Names each telemetry occurrence with a fixed string value and maps a value back to its entry.
 * Values are lowercase segments separated by dots, mostly area, subject and outcome, with
 * underscores joining words inside a segment. Entries are listed in byte order of their values and
 * no value repeats, so the lookup in the companion finds at most one entry. Callers such as
 * UsbCameraManager and UsbCameras pass an entry to VisionTelemetry.emit.
 */
package com.obveno.vision

/**
 * A notable occurrence, identified by its string value.
 */
enum class TelemetryEvent(val value: String) {
    /**
     * Byte order puts "board.api.started" before "board.api_advertising.failed" because a dot
     * sorts before an underscore, so a new entry placed by its value keeps the list ordered.
     */
    BOARD_API_STARTED("board.api.started"),
    BOARD_API_ADVERTISING_FAILED("board.api_advertising.failed"),
    BOARD_API_LISTEN_FAILED("board.api_listen.failed"),
    BOARD_BOARDS_SAVE_FAILED("board.boards_save.failed"),
    BOARD_CALIBRATE_ON_START_CHANGED("board.calibrate_on_start.changed"),
    BOARD_CALIBRATION_KEPT("board.calibration.kept"),
    BOARD_CALIBRATION_RESTORED("board.calibration.restored"),
    BOARD_CALIBRATION_SKIPPED("board.calibration.skipped"),
    BOARD_CALIBRATION_SUCCEEDED("board.calibration.succeeded"),
    BOARD_CALIBRATION_UNFINISHED("board.calibration.unfinished"),
    BOARD_CALIBRATION_WRITE_FAILED("board.calibration_write.failed"),
    BOARD_CAMERAS_SELECTED("board.cameras.selected"),
    BOARD_CREDENTIALS_CHANGED("board.credentials.changed"),
    BOARD_CREDENTIALS_UNSET("board.credentials.unset"),
    BOARD_DISTORTION_CORRECTION_CHANGED("board.distortion_correction.changed"),
    BOARD_LINK_DEVICE_STARTED("board.link_device.started"),
    BOARD_LINK_DEVICE_STOPPED("board.link_device.stopped"),
    BOARD_LINK_DEVICE_CAMERA_FAILED("board.link_device_camera.failed"),
    /**
     * Some values have only two segments, area and subject, with no outcome segment, as here and
     * in "board.warning".
     */
    BOARD_NOTICE("board.notice"),
    BOARD_PART_READ_FAILED("board.part_read.failed"),
    BOARD_PORT_SAVED("board.port.saved"),
    BOARD_SETUP_FINISHED("board.setup.finished"),
    BOARD_SETUP_RESTARTED("board.setup.restarted"),
    BOARD_SETUP_STARTED("board.setup.started"),
    BOARD_STANDBY_ENTERED("board.standby.entered"),
    BOARD_UPDATE_INSTALLED("board.update.installed"),
    BOARD_WARNING("board.warning"),
    /**
     * Camera entries follow, still sorted by value: "camera.open.failed" comes before
     * "camera.opened" because the dot sorts before the letter e.
     */
    CAMERA_CONNECTION_AWAITED("camera.connection.awaited"),
    CAMERA_DISCONNECTED("camera.disconnected"),
    CAMERA_HOTPLUG_DISABLED("camera.hotplug.disabled"),
    CAMERA_OPEN_FAILED("camera.open.failed"),
    /**
     * Differs from CAMERA_OPEN_FAILED only in its last segment, so the two values stay distinct
     * and of returns each on its own.
     */
    CAMERA_OPEN_FAILING("camera.open.failing"),
    CAMERA_OPENED("camera.opened"),
    CAMERA_RECONNECTED("camera.reconnected"),
    CAMERA_STALLED("camera.stalled"),
    CAMERA_SYSTEM_BIND_FAILED("camera.system_bind.failed"),
    CAMERA_SYSTEM_PUSH_FAILED("camera.system_push.failed"),
    /**
     * Emitted by UsbCameras.acquire, with no fields, when no application context has been
     * installed.
     */
    CAMERA_USB_INSTALL_OMITTED("camera.usb_install.omitted"),
    /**
     * Emitted by UsbCameraManager.openCamera both when openDevice returns null, with errorCode
     * "no_connection", and when opening throws, with the exception attached.
     */
    CAMERA_USB_OPEN_FAILED("camera.usb_open.failed"),
    /**
     * Emitted from the permission broadcast when the answer is not granted, with the device name
     * as its only field.
     */
    CAMERA_USB_PERMISSION_DENIED("camera.usb_permission.denied"),
    /**
     * Emitted by the permission watchdog once a device has gone unanswered PERMISSION_MAX_ASKS
     * times, with the device name and the ask count.
     */
    CAMERA_USB_PERMISSION_UNANSWERED("camera.usb_permission.unanswered"),
    CLOUD_CLOCK_REFUSED("cloud.clock.refused"),
    CLOUD_CONNECTED("cloud.connected"),
    CLOUD_CONNECTION_FAILED("cloud.connection.failed"),
    CLOUD_CONNECTION_LOST("cloud.connection.lost"),
    CLOUD_CREDENTIALS_DECRYPT_FAILED("cloud.credentials_decrypt.failed"),
    CLOUD_DISCONNECTED("cloud.disconnected"),
    CLOUD_EVENT_DROPPED("cloud.event.dropped"),
    CLOUD_IDENTITY_UNVERIFIED("cloud.identity.unverified"),
    CLOUD_PROXY_CONNECTION_FAILED("cloud.proxy_connection.failed"),
    CLOUD_REFUSED("cloud.refused"),
    CLOUD_REQUEST_FAILED("cloud.request.failed"),
    CLOUD_SESSION_EXPIRED("cloud.session.expired"),
    CLOUD_SIGN_IN_REFUSED("cloud.sign_in.refused"),
    /**
     * "cloud.sign_in.refused" sorts before "cloud.signed_in" because an underscore sorts before
     * the letter e.
     */
    CLOUD_SIGNED_IN("cloud.signed_in"),
    CLOUD_SIGNED_OUT("cloud.signed_out"),
    CLOUD_UPDATE_DOWNLOADED("cloud.update.downloaded"),
    CLOUD_UPDATE_FOUND("cloud.update.found"),
    CLOUD_UPDATE_UNNEEDED("cloud.update.unneeded"),
    CLOUD_UPDATE_CHECK_FAILED("cloud.update_check.failed"),
    CLOUD_UPDATE_TRACK_SELECTED("cloud.update_track.selected"),
    CLOUD_UPLOAD_DELAYED("cloud.upload.delayed"),
    DETECTION_BLOCKED("detection.blocked"),
    DETECTION_EVENT_RAISED("detection.event.raised"),
    DETECTION_STARTED("detection.started"),
    DETECTION_UNBLOCKED("detection.unblocked"),
    ENV_CREDENTIALS_IGNORED("env.credentials.ignored"),
    ENV_IGNORED("env.ignored"),
    ENV_VALUE_REJECTED("env.value.rejected"),
    LINK_CAMERA_CHANGED("link.camera.changed"),
    LINK_CANDIDATES_UNANSWERED("link.candidates.unanswered"),
    LINK_CONNECT_FAILED("link.connect.failed"),
    LINK_DEVICE_FOUND("link.device.found"),
    LINK_DEVICE_LOST("link.device.lost"),
    LINK_DISCOVERY_FAILED("link.discovery.failed"),
    LINK_FIRMWARE_FINISHED("link.firmware.finished"),
    LINK_FIRMWARE_CAMERA_CHECK_FAILED("link.firmware_camera_check.failed"),
    LINK_ROUTE_CHANGED("link.route.changed"),
    LINK_SERVER_FAILED("link.server.failed"),
    LINK_SERVER_STARTED("link.server.started"),
    LINK_SERVER_CLIENT_CHANGED("link.server_client.changed"),
    LINK_SERVER_FIRMWARE_PROGRESSED("link.server_firmware.progressed"),
    LINK_SERVER_PACING_CHANGED("link.server_pacing.changed"),
    LINK_SPEEDTEST_OVERRAN("link.speedtest.overran"),
    LINK_STREAM_CONNECTED("link.stream.connected"),
    LINK_STREAM_LOST("link.stream.lost"),
    LINK_STREAM_RECOVERED("link.stream.recovered"),
    LINK_STREAM_SUPERSEDED("link.stream.superseded"),
    LINK_STREAM_BOARD_MISMATCHED("link.stream_board.mismatched"),
    LINK_STREAM_START_FAILED("link.stream_start.failed"),
    LINK_USB_HELLO_REJECTED("link.usb_hello.rejected"),
    /**
     * The only value with a single segment and no dots.
     */
    LOG("log"),
    MODEL_COREML_LOADED("model.coreml.loaded"),
    MODEL_KEY_LOOKUP_FAILED("model.key_lookup.failed"),
    MODEL_KEY_UNWRAP_FAILED("model.key_unwrap.failed"),
    MODEL_LITERT_LOADED("model.litert.loaded"),
    MODEL_LOAD_DELAYED("model.load.delayed"),
    MODEL_LOAD_FAILED("model.load.failed"),
    MODEL_LOADED("model.loaded"),
    MODEL_RUN_FAILED("model.run.failed"),
    UI_COMMAND_REFUSED("ui.command.refused"),
    USER_BOARD_CLAIMED("user.board.claimed"),
    USER_BOARD_CREATED("user.board.created"),
    VANTAGE_FULL_RESOLUTION_MISSED("vantage.full_resolution.missed"),
    VANTAGE_PAUSED("vantage.paused"),
    VANTAGE_RESUMED("vantage.resumed");

    /**
     * Compares the whole string with each entry's value in declaration order. A difference in
     * case, an added space or an unknown value all yield null, so callers must handle null rather
     * than assume a match.
     */
    companion object {
        /** The event a value names, or null for one this build does not know. */
        fun of(value: String): TelemetryEvent? = entries.find { it.value == value }
    }
}
