/*
 * Names the protocol features a device can advertise, keeping the serialized text in @SerialName
 * and the same text in value, as LinkFailure does.
 */
package com.obveno.vision.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unknown feature strings fail decoding by default rather than being skipped.
 */
@Serializable
enum class LinkFeature(val value: String) {
    @SerialName("camControls") CamControls("camControls"),
    @SerialName("clients") Clients("clients"),
    @SerialName("codec") Codec("codec"),
    @SerialName("diagnostics") Diagnostics("diagnostics"),
    @SerialName("events") Events("events"),
    @SerialName("firmware") Firmware("firmware"),
    @SerialName("jpegQuality") JpegQuality("jpegQuality"),
    @SerialName("light") Light("light"),
    @SerialName("log") Log("log"),
    @SerialName("name") Name("name"),
    @SerialName("product") Product("product"),
    @SerialName("readiness") Readiness("readiness"),
    @SerialName("speedtest") Speedtest("speedtest"),
    @SerialName("status") Status("status"),
    @SerialName("stream") Stream("stream"),
    @SerialName("taggedRequests") TaggedRequests("taggedRequests"),
    @SerialName("updateJob") UpdateJob("updateJob"),
    @SerialName("wifiScan") WifiScan("wifiScan"),
    @SerialName("wifiSetup") WifiSetup("wifiSetup"),
}
