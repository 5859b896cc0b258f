package de.eldatro.vision

/** Where the camera feeds come from (mutually exclusive). */
enum class VisionSourceMode(val label: String, val subtitle: String) {
    /**
     * Stored by enum name, so renaming a constant loses the saved mode.
     */
    Off("Off", "Manual scoring only"),
    UsbCameras("USB Cameras", "Direct USB cameras on this tablet"),
    Link("Obveno Link", "Network or USB-C Link device"),
}
