/*
 * Lists the codec names exchanged on the wire, each as lowercase text.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * value repeats each SerialName, so serialized and direct strings match.
 */
@Serializable
enum class LinkCodec(val value: String) {

    /**
     *  H264 codec
     */
    @SerialName("h264") H264("h264"),

    /**
     *  MJPEG codec
     */
    @SerialName("mjpeg") Mjpeg("mjpeg"),

    /**
     *  Unknown codec
     */
    @SerialName("unknown") Unknown("unknown")
}
