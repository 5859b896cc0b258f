// Stand-in for the unavailable native vision engine (libadvision_jni): the Link device that is a
// board's camera source, with its Wi-Fi, firmware, speed test and settings as the Link commands
// change them, and the health and activity the engine reads from a Link's facts. There is no Link
// hardware: the device, its firmware releases and the networks in its reach are the stand-in's own.
package de.eldatro.stubs.engine

import com.obveno.vision.protocol.Code
import com.obveno.vision.protocol.Link
import com.obveno.vision.protocol.LinkActivityEvent
import com.obveno.vision.protocol.LinkActivityFacts
import com.obveno.vision.protocol.LinkActivityLevel
import com.obveno.vision.protocol.LinkActivityNow
import com.obveno.vision.protocol.LinkActivitySample
import com.obveno.vision.protocol.LinkBoardActivity
import com.obveno.vision.protocol.LinkBoardFacts
import com.obveno.vision.protocol.LinkBoardHealth
import com.obveno.vision.protocol.LinkBoardInfo
import com.obveno.vision.protocol.LinkBoardState
import com.obveno.vision.protocol.LinkBoardStatus
import com.obveno.vision.protocol.LinkBootState
import com.obveno.vision.protocol.LinkCamera
import com.obveno.vision.protocol.LinkCameraState
import com.obveno.vision.protocol.LinkCameraUpdate
import com.obveno.vision.protocol.LinkCheckUpdateCommand
import com.obveno.vision.protocol.LinkCodec
import com.obveno.vision.protocol.LinkConnectWifiCommand
import com.obveno.vision.protocol.LinkDiagnosticEntry
import com.obveno.vision.protocol.LinkFailure
import com.obveno.vision.protocol.LinkFeature
import com.obveno.vision.protocol.LinkFeatureEntry
import com.obveno.vision.protocol.LinkFwChannel
import com.obveno.vision.protocol.LinkHealthCheck
import com.obveno.vision.protocol.LinkHealthLevel
import com.obveno.vision.protocol.LinkInstallUrlCommand
import com.obveno.vision.protocol.LinkJoin
import com.obveno.vision.protocol.LinkNetworkInterface
import com.obveno.vision.protocol.LinkReadiness
import com.obveno.vision.protocol.LinkRoute
import com.obveno.vision.protocol.LinkRunSpeedtestCommand
import com.obveno.vision.protocol.LinkScreenOpenCommand
import com.obveno.vision.protocol.LinkSetCodecCommand
import com.obveno.vision.protocol.LinkSetLightCommand
import com.obveno.vision.protocol.LinkSetNameCommand
import com.obveno.vision.protocol.LinkSpeedtest
import com.obveno.vision.protocol.LinkSpeedtestPath
import com.obveno.vision.protocol.LinkSpeedtestReport
import com.obveno.vision.protocol.LinkUpdate
import com.obveno.vision.protocol.LinkUpdateJob
import com.obveno.vision.protocol.LinkUpdateJobResult
import com.obveno.vision.protocol.LinkUpdateJobStage
import com.obveno.vision.protocol.LinkWifiFailReason
import com.obveno.vision.protocol.LinkWifiNetwork
import com.obveno.vision.protocol.LinkWifiSecurity
import com.obveno.vision.protocol.LinkWifiSignal
import com.obveno.vision.protocol.LinkWifiState
import com.obveno.vision.protocol.LinkWifiStationState
import com.obveno.vision.protocol.Refusal

/** The networks in the Link's reach: a WPA2 one on 5 GHz, which it has joined, and an open one on 2.4 GHz. */
private val NETWORKS = listOf(network("standin-wifi", 5180, -52, LinkWifiSecurity.Wpa2), network("standin-guest", 2437, -71, LinkWifiSecurity.Open))

/** The firmware each channel offers. */
private val RELEASES = mapOf(LinkFwChannel.Stable to "1.4.0", LinkFwChannel.Beta to "1.5.0", LinkFwChannel.Dev to "1.6.0")

private val FEATURES = listOf(
    LinkFeature.Codec, LinkFeature.Diagnostics, LinkFeature.Firmware, LinkFeature.Light, LinkFeature.Log, LinkFeature.Name,
    LinkFeature.Speedtest, LinkFeature.Status, LinkFeature.UpdateJob, LinkFeature.WifiScan, LinkFeature.WifiSetup,
)

private val INTERFACES = listOf(LinkNetworkInterface("02:00:00:00:00:01", "wlan0"), LinkNetworkInterface("02:00:00:00:00:02", "usb0"))

private val MAC = Regex("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")

private fun bars(rssi: Int) = ((rssi + 100) / 12).coerceIn(0, 4)

private fun network(ssid: String, freqMhz: Int, rssi: Int, security: LinkWifiSecurity) = LinkWifiNetwork(
    if (freqMhz > 4000) 5 else 2, bars(rssi), freqMhz, rssi, if (freqMhz > 4000) 0 else rssi, if (freqMhz > 4000) rssi else 0,
    security != LinkWifiSecurity.Open, security, ssid,
)

private fun refuse(code: Code, failure: LinkFailure, message: String, rc: Int = EngineStandIn.E_FAILED) =
    rc to json.encodeToString(Refusal.serializer(), Refusal(code, failure, message))

private val OK = 0 to "{}"

/** Whether version [a] is above [b], comparing their numbers one by one. */
private fun newer(a: String, b: String): Boolean {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 } - y.getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it > 0 } ?: false
}

internal class StandInLinkDevice(private val device: StandInLink) {
    private var wifi = joined(NETWORKS.first())
    private var firmware = "1.3.0"
    private var jobs = 0L
    private var speedtestStart = 0L
    private var speedtestMs = 0
    private var state: LinkBoardState = blank(LinkBoardState.serializer()).copy(
        cameras = List(device.cams) { LinkCamera(300, LinkCameraState.Online) }, codec = LinkCodec.H264,
        join = LinkJoin(false, NETWORKS.first().ssid), linkVersion = "stand-in", name = device.label, status = status(false),
    )

    /** The Link reaches the host over Wi-Fi while it has joined a network; it is cabled too, so it falls back to USB. */
    private val route get() = if (wifi.state == LinkWifiStationState.Connected) LinkRoute.Wifi else LinkRoute.Usb

    private fun joined(net: LinkWifiNetwork) = LinkWifiState(
        net.bandGhz, net.bars, "", LinkWifiFailReason.None, net.freqMhz, "", if (net.bandGhz == 5) 433 else 72, net.rssi,
        listOf(LinkWifiSignal.Critical, LinkWifiSignal.Poor, LinkWifiSignal.Fair, LinkWifiSignal.Good, LinkWifiSignal.Good)[net.bars],
        net.ssid, LinkWifiStationState.Connected, if (net.bandGhz == 5) 80 else 20,
    )

    private fun left(reason: LinkWifiFailReason = LinkWifiFailReason.None, detail: String = "") = blank(LinkWifiState.serializer()).copy(
        failDetail = detail, failReason = reason, signal = LinkWifiSignal.Unknown,
        state = if (reason == LinkWifiFailReason.None) LinkWifiStationState.Disconnected else LinkWifiStationState.Failed,
    )

    private fun status(streaming: Boolean) = LinkBoardStatus(
        device.cams, LinkBoardInfo("", LinkBootState.Committed, blank(LinkCameraUpdate.serializer()), firmware, "stand-in", INTERFACES, device.product, device.id),
        streaming, wifi,
    )

    fun link(): Link = blank(Link.serializer()).copy(
        cameraSource = device.id, cameraSourceLabel = device.label, cameraSourceProduct = device.product, route = route, state = state,
    )

    /** Runs one Link command and notes it in the Link's log; the status is read anew after it, with [streaming] from the board. */
    fun command(name: String, args: String, streaming: Boolean): Pair<Int, String> {
        val result = when (name) {
            "linkScanWifi" -> OK.also { state = state.copy(networks = NETWORKS) }
            "linkConnectWifi" -> {
                val c = json.decodeFromString(LinkConnectWifiCommand.serializer(), args)
                val net = NETWORKS.find { it.ssid == c.ssid }
                // WPA passphrases are 8 to 63 characters.
                val reason = if (net == null) LinkWifiFailReason.NotFound else LinkWifiFailReason.WrongPassword.takeIf { net.secured && c.psk.length !in 8..63 }
                if (reason != null) refuse(Code.Failed, LinkFailure.WifiJoinFailed, "cannot join ${c.ssid}: ${reason.value}").also { wifi = left(reason, it.second) }
                else OK.also { wifi = joined(net!!); state = state.copy(join = LinkJoin(false, net.ssid)) }
            }
            "linkDisconnectWifi" -> OK.also { wifi = left() }
            "linkForgetWifi" -> OK.also { wifi = left(); state = state.copy(join = LinkJoin(false, "")) }
            "linkCheckUpdate" -> {
                val channel = json.decodeFromString(LinkCheckUpdateCommand.serializer(), args).channel ?: LinkFwChannel.Stable
                val version = RELEASES.getValue(channel)
                state = state.copy(update = LinkUpdate(newer(version, firmware), channel, true, "firmware $version", false, "standin://link-firmware/$version", version))
                OK
            }
            "linkInstallUpdate" -> if (state.update.available) install(state.update.version) else refuse(Code.Refused, LinkFailure.NoUpdate, "no update to install")
            "linkInstallUrl" -> {
                val url = json.decodeFromString(LinkInstallUrlCommand.serializer(), args).url
                Regex("\\d+(\\.\\d+)+").find(url.substringAfterLast('/'))?.let { install(it.value) }
                    ?: refuse(Code.Failed, LinkFailure.ImageRejected, "no firmware version in $url", EngineStandIn.E_INVALID)
            }
            "linkRunSpeedtest" -> {
                val ms = json.decodeFromString(LinkRunSpeedtestCommand.serializer(), args).durationMs
                when {
                    ms <= 0 -> refuse(Code.Failed, LinkFailure.Invalid, "durationMs must be positive", EngineStandIn.E_INVALID)
                    state.speedtest.active -> refuse(Code.Refused, LinkFailure.Busy, "a speed test is running")
                    else -> OK.also {
                        speedtestStart = System.nanoTime()
                        speedtestMs = ms
                        state = state.copy(busy = "speedtest", speedtest = blank(LinkSpeedtest.serializer()).copy(active = true))
                    }
                }
            }
            "linkCancel" -> if (!state.speedtest.active) refuse(Code.Refused, LinkFailure.None, "nothing to cancel")
                else OK.also { state = state.copy(busy = "", speedtest = state.speedtest.copy(active = false)) }
            "linkRefresh" -> OK.also {
                val diag = listOf(LinkDiagnosticEntry("firmware", firmware), LinkDiagnosticEntry("route", route.value), LinkDiagnosticEntry("cameras", "${device.cams}"))
                state = state.copy(diag = diag, features = FEATURES.map { LinkFeatureEntry(0, it, 1) }, featuresListed = true, readiness = LinkReadiness.Ok)
            }
            "linkRefreshStatus" -> OK
            "linkSetName" -> json.decodeFromString(LinkSetNameCommand.serializer(), args).name.let {
                if (it.isBlank()) refuse(Code.Failed, LinkFailure.Invalid, "the name is empty", EngineStandIn.E_INVALID) else OK.also { _ -> state = state.copy(name = it) }
            }
            "linkSetLight" -> OK.also { state = state.copy(lightOn = json.decodeFromString(LinkSetLightCommand.serializer(), args).on) }
            "linkSetCodec" -> json.decodeFromString(LinkSetCodecCommand.serializer(), args).codec.let {
                if (it == LinkCodec.Unknown) refuse(Code.Failed, LinkFailure.Invalid, "no such codec", EngineStandIn.E_INVALID) else OK.also { _ -> state = state.copy(codec = it) }
            }
            "linkScreenOpen" -> OK.also { json.decodeFromString(LinkScreenOpenCommand.serializer(), args) }
            else -> refuse(Code.Unsupported, LinkFailure.Unsupported, "$name is not supported by the engine stand-in", EngineStandIn.E_UNSUPPORTED)
        }
        state = state.copy(log = state.log + "$name $args: ${if (result.first == 0) "ok" else "refused"}\n", status = status(streaming))
        return result
    }

    /** Installs firmware [to]; the Link needs its network to fetch it. */
    private fun install(to: String): Pair<Int, String> {
        if (route != LinkRoute.Wifi) return refuse(Code.Refused, LinkFailure.NeedsWifi, "the Link has no network to fetch $to")
        state = state.copy(
            job = LinkUpdateJob(firmware, ++jobs, 100, LinkUpdateJobResult.Updated, LinkUpdateJobStage.Finished, to),
            update = state.update.copy(available = newer(state.update.version, to)),
        )
        firmware = to
        return OK
    }

    /** Finishes a speed test whose time is up; true when the state changed. */
    fun tick(): Boolean {
        if (!state.speedtest.active || System.nanoTime() - speedtestStart < speedtestMs * 1_000_000L) return false
        // What the route carries: 60% of the Wi-Fi link rate, or what a USB 2 cable does; Mbit/s x ms x 125 gives bytes.
        val mbps = if (route == LinkRoute.Wifi) wifi.linkMbps * 0.6 else 280.0
        val bytes = (mbps * speedtestMs * 125).toLong()
        val packets = (bytes / 1400).toInt()
        val path = if (route == LinkRoute.Wifi) LinkSpeedtestPath.Wifi else LinkSpeedtestPath.Usb
        val report = LinkSpeedtestReport(bytes, speedtestMs, 0.0, false, 0.0, mbps, mbps, mbps, mbps, packets, packets, path, false)
        state = state.copy(busy = "", speedtest = state.speedtest.copy(active = false, done = true, report = report))
        return true
    }
}

private fun above(v: Number?, warn: Int, bad: Int) = when {
    v == null -> LinkHealthLevel.Normal
    v.toDouble() >= bad -> LinkHealthLevel.Bad
    v.toDouble() >= warn -> LinkHealthLevel.Warn
    else -> LinkHealthLevel.Normal
}

/** The checks of a Link's facts: its identity, each network interface, and each diagnostic (temperatures from 70 °C warn, from 80 °C are bad). */
internal fun linkHealth(f: LinkBoardFacts): LinkBoardHealth {
    fun check(group: String, key: String, level: LinkHealthLevel, note: String, value: String) = LinkHealthCheck(group, key, key, level, note, value)
    fun temp(key: String) = f.diagnostics.find { it.key == key }?.value?.toIntOrNull()
    val identity = listOf(
        check("identity", "serial", if (f.serial.isBlank()) LinkHealthLevel.Bad else LinkHealthLevel.Normal, if (f.serial.isBlank()) "missing" else "", f.serial),
        check("identity", "camCount", if (f.camCount > 0) LinkHealthLevel.Normal else LinkHealthLevel.Bad, if (f.camCount > 0) "" else "no camera", "${f.camCount}"),
    )
    val interfaces = f.interfaces.map {
        check("interfaces", it.name, if (MAC.matches(it.mac)) LinkHealthLevel.Normal else LinkHealthLevel.Warn, if (MAC.matches(it.mac)) "" else "unreadable MAC", it.mac)
    }
    val diagnostics = f.diagnostics.map { check("diagnostics", it.key, if (it.key.endsWith("TempC")) above(it.value.toIntOrNull(), 70, 80) else LinkHealthLevel.Normal, "", it.value) }
    return LinkBoardHealth(temp("cpuTempC"), diagnostics, identity, interfaces, temp("wifiTempC"))
}

/**
 * A Link's activity from its facts: the report holds one sample a line as `key=value` pairs named
 * as [LinkActivitySample]'s fields; the last sample and the signal give the levels now, and the
 * diagnostics become events.
 */
internal fun linkActivity(f: LinkActivityFacts): LinkBoardActivity {
    val samples = f.report.lines().mapNotNull { line ->
        val pairs = line.trim().split(Regex("\\s+")).filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }
        runCatching { json.decodeFromString(LinkActivitySample.serializer(), pairs.joinToString(",", "{", "}") { (k, v) -> "\"$k\":$v" }) }.getOrNull()
    }
    val s = samples.lastOrNull()
    val memLevel = s?.memFreeMb?.let { if (it < 32) LinkHealthLevel.Bad else if (it < 64) LinkHealthLevel.Warn else null } ?: LinkHealthLevel.Normal
    val now = LinkActivityNow(
        s?.cams, if (s?.cams == 0) LinkHealthLevel.Bad else LinkHealthLevel.Normal, above(s?.cpuPct, 70, 90), s?.cpuPct, s?.cpuTempC,
        above(s?.cpuTempC, 70, 80), s?.linkCpuPct, s?.linkMemMb, s?.load, s?.memFreeMb, memLevel, f.signalDbm, above(-f.signalDbm, 70, 80),
        s?.upMbps, s?.wifiTempC, above(s?.wifiTempC, 70, 80),
    )
    val events = f.diagnostics.mapIndexed { i, d -> LinkActivityEvent(i + 1, LinkActivityLevel.Info, "${d.key}: ${d.value}", "") }
    return LinkBoardActivity(emptyList(), events, emptyList(), now, samples, s?.uptimeS?.div(60))
}
