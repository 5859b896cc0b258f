/*
 * Lists the camera settings that can be named in serialized messages, each entry carrying the same
 * text in its SerialName and in its value property. SerialName decides how kotlinx.serialization
 * writes and reads the constant, while value gives that text to code that builds or matches names
 * directly. Renaming one without the other would make the two disagree.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CameraControl(val value: String) {
    /**
     * Decoding a name not listed here fails, because enum serialization accepts only the declared
     * serial names.
     */
    @SerialName("backlightCompensation")       BacklightCompensation("backlightCompensation"),
    @SerialName("blueBalance")                 BlueBalance("blueBalance"),
    @SerialName("brightness")                  Brightness("brightness"),
    @SerialName("contrast")                    Contrast("contrast"),
    @SerialName("exposureAutoPriority")        ExposureAutoPriority("exposureAutoPriority"),
    @SerialName("exposureMode")                ExposureMode("exposureMode"),
    @SerialName("exposureTime")                ExposureTime("exposureTime"),
    @SerialName("focusAbsolute")               FocusAbsolute("focusAbsolute"),
    @SerialName("focusAuto")                   FocusAuto("focusAuto"),
    @SerialName("gain")                        Gain("gain"),
    @SerialName("gamma")                       Gamma("gamma"),
    @SerialName("hue")                         Hue("hue"),
    @SerialName("powerLineFrequency")          PowerLineFrequency("powerLineFrequency"),
    @SerialName("redBalance")                  RedBalance("redBalance"),
    @SerialName("saturation")                  Saturation("saturation"),
    @SerialName("sharpness")                   Sharpness("sharpness"),
    @SerialName("whiteBalanceAuto")            WhiteBalanceAuto("whiteBalanceAuto"),
    @SerialName("whiteBalanceTemperature")     WhiteBalanceTemperature("whiteBalanceTemperature"),
}
