/*
 * Robolectric tests that call the vision SDK directly: lens and vantage boards, Link device
 * commands, the account store, the HTTP transport, telemetry, and the model lifecycle. The tests
 * work in fresh directories under the app's files dir. Most boards are opened through the using
 * helper, so they are closed and destroyed even when an assertion fails. Expected failures are
 * checked by the BoardException code that the failure helper extracts. Board state is read from
 * its StateFlows, and waitUntil polls for asynchronous changes. One exporter collects telemetry
 * into seen, and tests that install it or change the console level reset them afterwards.
 */
package com.obveno.vision

import android.app.Application
import android.content.ComponentCallbacks2
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.obveno.vision.internal.MemoryPressure
import com.obveno.vision.protocol.AccountBoard
import com.obveno.vision.protocol.CameraControl
import com.obveno.vision.protocol.ConfigCamPatch
import com.obveno.vision.protocol.ConfigPatch
import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.KeptBoard
import com.obveno.vision.protocol.LinkActivityFacts
import com.obveno.vision.protocol.LinkBoardFacts
import com.obveno.vision.protocol.LinkCodec
import com.obveno.vision.protocol.LinkDiagnosticEntry
import com.obveno.vision.protocol.LinkFwChannel
import com.obveno.vision.protocol.LinkHealthLevel
import com.obveno.vision.protocol.LinkNetworkInterface
import com.obveno.vision.protocol.LinkRoute
import com.obveno.vision.protocol.LinkUpdateJobResult
import com.obveno.vision.protocol.LinkWifiFailReason
import com.obveno.vision.protocol.ModelState
import com.obveno.vision.protocol.TelemetryRecord
import com.obveno.vision.protocol.TelemetryResource
import com.obveno.vision.protocol.TelemetrySeverity
import com.obveno.vision.protocol.TelemetrySpan
import com.obveno.vision.protocol.TuneOutcome
import com.obveno.vision.protocol.VantageMotionClass
import com.sun.net.httpserver.HttpServer
import de.eldatro.testing.waitUntil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The SDK's public calls that the app does not make, each job through the engine stand-in
 * (stubs/engine). It shares the Robolectric sandbox with VisionSessionTest, as the stand-in library
 * binds to one class loader, and opens boards of its own beside the session's.
 */
@RunWith(RobolectricTestRunner::class)
class VisionSdkTest {
    /**
     * Read from Robolectric's sandbox on every access.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, not a stored value. Each read creates a new directory named by nanoTime. A
     * test that needs the same directory for several steps must read it once into a local, as the
     * vantage test does with data.
     */
    private val dir: File get() = File(app.filesDir, "vision-sdk-${System.nanoTime()}").apply { mkdirs() }
    /** What the telemetry exporter was given; a field, as VisionTelemetry holds the exporter weakly. */
    private val seen = CopyOnWriteArrayList<Any>()
    /**
     * Every record, resource change and span ends up in seen. Spans are added one by one, so
     * filterIsInstance can pick out single spans.
     */
    private val exporter = object : VisionTelemetryExporter {
        override fun record(record: TelemetryRecord) { seen += record }
        override fun resourceChanged(resource: TelemetryResource) { seen += resource }
        override fun spansEnded(spans: List<TelemetrySpan>) { seen.addAll(spans) }
    }

    /** The app's tests may leave the process-wide runtime in the background, where boards play no hits. */
    @Before
    fun foreground() = de.eldatro.vision.VisionSession.setBackgrounded(false)

    /**
     * Writes a small text file to act as the model. The default name is the "model.tflite" that
     * appears in the lens inference summary, and the encrypted-model test passes a ".enc" name
     * instead.
     */
    private fun modelFile(name: String = "model.tflite") = File(dir, name).apply { writeText("stand-in model") }

    /**
     * Runs block synchronously and returns the code of the BoardException it threw. If block
     * succeeds, exceptionOrNull gives null and the cast throws, so the test fails. Any other
     * exception type fails the cast in the same way.
     */
    private fun failure(block: suspend () -> Unit): BoardException.Code =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as BoardException).code

    /** Runs [block] on an open [board], then closes and destroys it. */
    private fun <B : Board> using(board: B, block: suspend CoroutineScope.(B) -> Unit) = try {
        // open sits inside the try, so a failing open still reaches close and destroy. Errors from
        // close are ignored, because destroy must run regardless.
        board.open()
        runBlocking { block(board) }
    } finally {
        runCatching { board.close() }
        board.destroy()
    }

    /** The colour in the middle of a picture. */
    private fun rgb(jpeg: ByteArray): Triple<Int, Int, Int> = ImageIO.read(ByteArrayInputStream(jpeg)).let { it.getRGB(it.width / 2, it.height / 2) }
        .let { Triple(it shr 16 and 0xFF, it shr 8 and 0xFF, it and 0xFF) }

    /**
     * Encodes a w by h JPEG filled with one 0xRRGGBB colour. JPEG is lossy, which is why the
     * colour checks use thresholds rather than exact values.
     */
    private fun jpeg(w: Int, h: Int, rgb: Int) = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until w) for (y in 0 until h) setRGB(x, y, rgb) }, "jpg", out)
    }.toByteArray()

    /**
     * A direct buffer of size bytes, all set to value, rewound to position 0 so the reader starts
     * at the beginning. Values above 127 keep their bit pattern as negative bytes.
     */
    private fun plane(size: Int, value: Int) = ByteBuffer.allocateDirect(size).apply { while (hasRemaining()) put(value.toByte()); rewind() }

    /**
     * Lens board from start to finish. detect before any frame has been pushed is refused. A
     * config put round-trips through get and the config flow. One pushed 16x8 JPEG is exactly what
     * the single detection run reports.
     */
    @Test
    fun `a lens board opens on its model, shows its camera, keeps the config put and detects on the frames pushed`() {
        // The model is loaded before the board is built, so the board already reports it as Ready
        // once the camera opens.
        val model = Model(modelFile()).apply { load() }
        using(LensBoard(LensOptions(BoardOptions(dir, fps = 15, usbCameras = 1), model))) { lens ->
            waitUntil("camera opened") { lens.state.value.camState.isOpened }
            assertEquals(ModelState.Ready, lens.state.value.status.model.state)
            // The stand-in's camera shows the board, with the red bull in the middle.
            assertTrue(rgb(lens.picture(LensPicture.WARPED)).let { (r, g, _) -> r > 150 && g < 100 })
            assertEquals(BoardException.Code.REFUSED, failure { lens.detect() })

            val config = lens.getLensConfig()
            assertEquals(15, config.pipeline.fps)
            // fps moves from 15 to 10 and hand detection is switched on. putLensConfig returns the
            // stored config, which must equal the request.
            val put = config.copy(pipeline = config.pipeline.copy(fps = 10, handDetection = true))
            assertEquals(put, lens.putLensConfig(put))
            assertEquals(put, lens.getLensConfig())
            assertEquals(put, lens.config.value)

            lens.pushJpeg(jpeg(16, 8, 0x2040C0), 16, 8)
            lens.detect()
            assertEquals("run 1: input 0 16x8", lens.lensHistory())
            assertEquals("model.tflite: loaded, runtime stand-in, 1 run(s), no detection engine", lens.lensInference())
            // Input 0 has delivered one frame, so its sequence number is 1.
            assertEquals(listOf(0 to 1), lens.pipelineState.value!!.inputs.map { it.input to it.state.seq })
            // Closing inside the block is allowed. using calls close again afterwards, and any
            // failure from that second close is ignored.
            lens.close()
            waitUntil("camera closed") { !lens.state.value.camState.isOpened }
        }
        model.destroy()
    }

    /**
     * One vantage board with two USB cameras answers device, control, tuning, calibration, config,
     * motion, user, credential and trace commands, then fails everything once destroyed.
     */
    @Test
    fun `vantage board commands answer from the board's cameras, controls, calibration, configs and darts`() {
        val data = dir
        // The board is built with startImmediately = false and only started just before the hits
        // file is written further down.
        val vantage = VantageBoard(BoardOptions(data, usbCameras = 2, startImmediately = false))
        using(vantage) { board ->
            assertEquals(listOf("usb:0", "usb:1", "app:0"), board.listDevices().map { it.id })
            assertEquals(board.listDevices(), board.devices.value)
            // Auto-selection for one camera picks the first USB device.
            assertTrue(board.autoSelectCameras(1))
            assertEquals(listOf("usb:0"), board.state.value.config.cam.cams)

            val defaults = board.getCamControls(1)
            assertTrue(defaults.controls.first { it.id == CameraControl.ExposureTime }.inactive)
            // Brightness 999 is reported back in refused, while exposure time 300 is applied. The
            // controls stored afterwards match the answer.
            val set = board.setCamControls(1, mapOf("exposureMode" to 1L, "exposureTime" to 300L, "brightness" to 999L))
            assertEquals(300, set.controls.first { it.id == CameraControl.ExposureTime }.value)
            assertEquals(listOf(CameraControl.Brightness), set.refused.map { it.id })
            assertEquals(set.controls, board.getCamControls(1).controls)
            // A reset returns exactly the defaults read before any change.
            assertEquals(defaults, board.resetCamControls(1))
            // There is no camera 5 among the two, so the command fails.
            assertEquals(BoardException.Code.FAILED, failure { board.getCamControls(5) })

            // Tuning runs on another dispatcher so the test can watch tuningCams and cancel. The
            // cancelled run ends Stopped, a second uncancelled run ends Tuned, and tuning leaves
            // exposure time active.
            val tuning = async(Dispatchers.IO) { board.tuneCamControls(0) }
            waitUntil("tuning camera 0") { board.state.value.status.tuningCams == listOf(0) }
            board.cancelTuneCamControls()
            assertEquals(TuneOutcome.Stopped, tuning.await().cams.single().outcome)
            assertEquals(TuneOutcome.Tuned, board.tuneCamControls(0).cams.single().outcome)
            assertFalse(board.getCamControls(0).controls.first { it.id == CameraControl.ExposureTime }.inactive)

            board.calibrateCam(1)
            // Calibration finishes asynchronously, and only camera 1's flag turns true. Ellipses
            // are keyed by the camera index as a string.
            waitUntil("camera 1 calibrated") { board.pipelineState.value.calibration.cams.map { it.calibrated } == listOf(false, true) }
            assertEquals(setOf("1"), board.getEllipses().keys)
            assertEquals(1280 to 720, board.getCamResolution().let { it.width to it.height })
            assertEquals(2, board.getCamStats().fps.size)

            val config = board.getVantageConfig()
            assertEquals(2, config.numCams)
            // A Hough threshold of 42 round-trips and shows up in the dynamic config of both
            // cameras.
            val put = config.copy(detection = config.detection.copy(houghThreshold = 42))
            assertEquals(put, board.putVantageConfig(put))
            assertEquals(put, board.getVantageConfig())
            assertEquals(put, board.config.value)
            assertEquals(listOf(42, 42), board.getDynamicConfig().map { it.detectionHoughThreshold })

            board.start()
            // Once the board is running, it plays the hits file: two throw lines and a takeout.
            // The motion history counts darts cumulatively, so the darts carry 1 and 2 and the
            // takeout carries 2.
            File(data, "hits.txt").writeText("throw 0.0 0.6\nthrow 0.0 0.4\ntakeout\n")
            waitUntil("takeout") { board.state.value.turn.event == DetectionEvent.TakeoutFinished }
            assertEquals(
                listOf(VantageMotionClass.Dart to 1, VantageMotionClass.Dart to 2, VantageMotionClass.Takeout to 2),
                board.getMotionHistory().map { it.motion.motionClass to it.motion.numDarts },
            )

            // With nobody signed in, user info says so and the user board commands are refused.
            assertFalse(board.getUser().signedIn)
            assertEquals(false, board.user.value?.signedIn)
            assertEquals(BoardException.Code.REFUSED, failure { board.userBoards() })
            assertEquals(BoardException.Code.REFUSED, failure { board.userClaimBoard("b1") })
            assertEquals(BoardException.Code.REFUSED, failure { board.userCreateBoard("Oche") })

            // Credentials reach the board config asynchronously, hence the wait.
            board.setCredentials("board-1", "key-1")
            waitUntil("credentials in the config") { board.state.value.config.auth.boardId == "board-1" }
            // Both a well-formed trace parent and null are accepted, and a malformed string is
            // INVALID.
            board.setTraceParent("00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01")
            board.setTraceParent(null)
            assertEquals(BoardException.Code.INVALID, failure { board.setTraceParent("trace me") })
        }
        // Destroyed: commands fail as closed and the events end.
        assertEquals(BoardException.Code.CLOSED, failure { vantage.getUser() })
        // After destroy the events flow completes, so collect returns instead of hanging the test.
        runBlocking { vantage.events.collect { } }
    }

    @Test
    fun `a Link device is managed through the board, and its facts give health and activity`() {
        // Link commands are refused until the camera source is switched to a Link device.
        using(VantageBoard(BoardOptions(dir, startImmediately = false))) { board ->
            assertEquals(BoardException.Code.REFUSED, failure { board.linkScanWifi() })
            board.setCameraSource("standin-link")
            // A lambda, so each call reads the latest Link state rather than a snapshot.
            val link = { board.link.value!!.state }

            board.linkScanWifi()
            assertEquals(listOf("standin-wifi", "standin-guest"), link().networks?.map { it.ssid })
            // A wrong password fails and records WrongPassword as the reason, and the route stays
            // on USB.
            assertEquals(BoardException.Code.FAILED, failure { board.linkConnectWifi("standin-wifi", "short") })
            assertEquals(LinkWifiFailReason.WrongPassword, link().status?.wifi?.failReason)
            assertEquals(LinkRoute.Usb, board.link.value!!.route)
            board.linkConnectWifi("standin-guest", "")
            assertEquals("standin-guest" to LinkRoute.Wifi, link().status?.wifi?.ssid to board.link.value!!.route)
            // Disconnecting keeps the joined SSID and falls back to the USB route. Forgetting then
            // clears the SSID.
            board.linkDisconnectWifi()
            assertEquals("standin-guest" to LinkRoute.Usb, link().join.ssid to board.link.value!!.route)
            board.linkForgetWifi()
            assertEquals("", link().join.ssid)

            // An update on the beta channel is found. Installing it is refused while Wi-Fi is
            // disconnected and succeeds once Wi-Fi is connected again, moving the firmware to
            // 1.5.0 with the job marked Updated.
            board.linkCheckUpdate(LinkFwChannel.Beta)
            assertEquals(true to "1.5.0", link().update.available to link().update.version)
            assertEquals(BoardException.Code.REFUSED, failure { board.linkInstallUpdate() })
            board.linkConnectWifi("standin-wifi", "darts-at-home")
            board.linkInstallUpdate()
            assertEquals("1.5.0" to LinkUpdateJobResult.Updated, link().status?.info?.firmwareVersion to link().job?.result)
            board.linkInstallUrl("https://firmware.invalid/link-1.6.2.bin")
            assertEquals("1.6.2", link().status?.info?.firmwareVersion)
            assertEquals(BoardException.Code.FAILED, failure { board.linkInstallUrl("https://firmware.invalid/latest") })

            // The first speed test is cancelled while active and ends neither active nor done.
            // Cancelling again with nothing running is refused. The second test runs to completion
            // and reports an average of 259.8 Mbps.
            board.linkRunSpeedtest(5_000)
            assertTrue(link().speedtest.active)
            board.linkCancel()
            assertFalse(link().speedtest.active || link().speedtest.done)
            assertEquals(BoardException.Code.REFUSED, failure { board.linkCancel() })
            board.linkRunSpeedtest(100)
            waitUntil("speed test done") { link().speedtest.done }
            assertEquals(259.8, link().speedtest.report.mbpsAvg, 0.01)

            // Refreshing lists the device features. After start, a status refresh shows the device
            // streaming.
            board.linkRefresh()
            assertTrue(link().featuresListed)
            board.start()
            board.linkRefreshStatus()
            assertEquals(true, link().status?.streaming)
            board.linkSetName("Oche")
            board.linkSetLight(true)
            board.linkSetCodec(LinkCodec.Mjpeg)
            board.linkScreenOpen(true)
            assertEquals(Triple("Oche", true, LinkCodec.Mjpeg), Triple(link().name, link().lightOn, link().codec))
            // Each command is appended to the Link log with its JSON payload and result, and the
            // last entry is the screen-open command.
            assertTrue(link().log.endsWith("linkScreenOpen {\"open\":true}: ok\n"))
        }

        // Facts are evaluated without any board. A cpuTempC diagnostic of 82 rates Bad, while
        // every identity and interface entry rates Normal.
        val health = LinkBoardFacts(2, listOf(LinkDiagnosticEntry("cpuTempC", "82")), listOf(LinkNetworkInterface("02:00:00:00:00:01", "wlan0")), "SN1").health!!
        assertEquals(82, health.cpuTempC)
        assertEquals(listOf(LinkHealthLevel.Bad), health.diagnostics.map { it.level })
        assertTrue((health.identity + health.interfaces).all { it.level == LinkHealthLevel.Normal })
        // Two samples give 2 samples and 2 minutes of uptime, the later one's 120 seconds divided
        // by 60. CPU at 75%, 40 MB of free memory and a signal of -72 each rate Warn.
        val activity = LinkActivityFacts(emptyList(), "uptimeS=60 cpuPct=20\nuptimeS=120 cpuPct=75 memFreeMb=40", -72).activity!!
        assertEquals(2 to 2, activity.samples.size to activity.uptimeMin)
        assertEquals(List(3) { LinkHealthLevel.Warn }, listOf(activity.now.cpuLevel, activity.now.memLevel, activity.now.signalLevel))
    }

    @Test
    fun `the account has nobody signed in, refuses logins and keeps the board it is given`() {
        // Kept boards persist in this token file. A second Account on the same file reads back
        // what the first stored.
        val token = File(dir, "account.json")
        val account = Account("eldatro", "eldatro://login", token)
        assertNull(account.user.value)
        val address = URI(account.loginAddress(Account.Provider.GOOGLE))
        assertEquals("login.invalid", address.host)
        assertTrue(address.query.endsWith("provider=google"))
        // A callback that does not match the account's redirect address is INVALID. A matching one
        // still fails, because no login can succeed here.
        assertEquals(BoardException.Code.INVALID, failure { account.finishLogin("https://elsewhere.invalid/callback") })
        assertEquals(BoardException.Code.FAILED, failure { account.finishLogin("eldatro://login?code=1") })
        // Logging out with nobody signed in returns 0.
        assertEquals(0, runBlocking { account.logout() })

        assertFalse(account.board(BoardKind.VANTAGE).isSet())
        assertEquals(0, account.keepBoard(BoardKind.VANTAGE, "board-7", "key-7", null))
        account.close()
        val again = Account("eldatro", "eldatro://login", token)
        // KeptBoard holds the key before the board id, and the null passed as the last argument
        // comes back as an empty string.
        assertEquals(KeptBoard("key-7", "board-7", ""), again.board(BoardKind.VANTAGE))
        assertEquals(0, again.forgetBoard(BoardKind.VANTAGE))
        assertFalse(again.board(BoardKind.VANTAGE).isSet())

        // Every account board command for LENS is refused while nobody is signed in.
        assertEquals(BoardException.Code.REFUSED, failure { again.boards(BoardKind.LENS) })
        assertEquals(BoardException.Code.REFUSED, failure { again.createBoard(BoardKind.LENS, "Oche") })
        assertEquals(BoardException.Code.REFUSED, failure { again.claimBoard(BoardKind.LENS, AccountBoard(0.0, 0, 0, "b1", "Oche", "lens")) })
        assertEquals(BoardException.Code.REFUSED, failure { again.renameBoard(BoardKind.LENS, "Oche 2") })
        again.close()
    }

    @Test
    fun `the cloud transport answers a HEAD request with the server's status`() {
        // A loopback server on an ephemeral port answers HEAD with 204 and anything else with 500,
        // so a 204 shows that the transport sent a HEAD request.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(if (it.requestMethod == "HEAD") 204 else 500, -1); it.close() }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/status"
            assertEquals(204, OkHttpCloudTransport(OkHttpClient()).request("HEAD", url, emptyArray(), null, null, 2000, 2000, 2000, false).status)
        } finally {
            // Stopping with a delay of 0 frees the port at once, even when the assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `telemetry reaches the exporter from the engine, and metrics count what happened`() {
        // The console level is process-wide, so it is saved here and restored in finally.
        val level = VisionTelemetry.consoleLevel
        val records = { seen.filterIsInstance<TelemetryRecord>() }
        try {
            VisionTelemetry.exporter = exporter
            VisionTelemetry.emit(TelemetryEvent.CAMERA_OPENED, "slot" to 1, "usb" to true)
            // Attribute values are turned into strings: 1 becomes "1" and true becomes "true".
            assertEquals(mapOf("slot" to "1", "usb" to "true"), records().last().attributes.associate { it.key to it.value })
            VisionTelemetry.emit(TelemetryEvent.CAMERA_OPEN_FAILED, BoardException(-8))
            assertEquals(TelemetrySeverity.Error to "failed", records().last().let { it.severity to it.error?.code })

            // Debug lines are dropped while the console level is Info and exported once it is
            // Debug, which is why only "sdk: shown" appears.
            VisionTelemetry.consoleLevel = TelemetrySeverity.Info
            VisionTelemetry.debug("sdk") { "hidden" }
            VisionTelemetry.consoleLevel = TelemetrySeverity.Debug
            VisionTelemetry.debug("sdk") { "shown" }
            assertEquals(listOf("sdk: shown"), records().filter { it.event == "log" && it.message.startsWith("sdk:") }.map { it.message })

            using(VantageBoard(BoardOptions(dir, name = "telemetry"))) { board ->
                board.setTraceParent("00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01")
                board.getCamResolution()
                val span = seen.filterIsInstance<TelemetrySpan>().last { it.name == "getCamResolution" }
                assertEquals("4bf92f3577b34da6a3ce929d0e0e4736" to "00f067aa0ba902b7", span.traceId to span.parentSpanId)
                assertTrue(seen.filterIsInstance<TelemetryResource>().last().boards.any { it.connected && it.kind == "vantage" })
            }
            // Metrics are global to the process, so the checks ask for at least one event rather
            // than exact counts that earlier tests may have raised.
            val metrics = VisionTelemetry.metrics()!!.metrics
            assertTrue(metrics.any { it.name == "events" && it.labels.single().value == "camera.opened" && it.count >= 1 })
            assertTrue(metrics.any { it.name == "commands" && it.labels.single().value == "getCamResolution" && it.count >= 1 })
        } finally {
            // Both globals are reset even when an assertion fails, so later tests see the default
            // exporter and level.
            VisionTelemetry.exporter = null
            VisionTelemetry.consoleLevel = level
        }
    }

    @Test
    fun `frames pushed in every format reach the board's inputs and pictures`() {
        val model = Model(modelFile())
        // App inputs 0, 1 and 2 all receive frames below.
        using(LensBoard(LensOptions(BoardOptions(dir, appSources = 0b111), model))) { lens ->
            // 16x16 BGRA8 with padded rows: blue.
            lens.push(FrameFormat.BGRA8, 16, 16, arrayOf(plane(16 * 80, 0).apply { for (i in 0 until 16 * 80 step 4) put(i, -1) }), intArrayOf(80), intArrayOf(4))
            // The BGRA push has rows 80 bytes apart for 16 pixels of 4 bytes, so 16 padding bytes
            // per row must be skipped to get a blue picture.
            assertTrue(rgb(lens.picture(LensPicture.LIVE)).let { (r, g, b) -> b > 200 && r < 60 && g < 60 })
            // NV12, U and V interleaved: red.
            lens.push(FrameFormat.NV12, 16, 16, arrayOf(plane(256, 81), plane(128, 0).apply { for (i in 0 until 128) put(i, (if (i % 2 == 0) 90 else 240).toByte()) }), intArrayOf(16, 16), intArrayOf(1, 2))
            // The NV12 chroma plane has pixel stride 2: 16x16 pixels give 8x8 interleaved U,V
            // pairs, which is 128 bytes.
            assertTrue(rgb(lens.picture(LensPicture.LIVE)).let { (r, g, b) -> r > 200 && g < 60 && b < 60 })
            // I420 on input 1: green.
            lens.push(FrameFormat.I420, 16, 16, arrayOf(plane(256, 145), plane(64, 54), plane(64, 34)), intArrayOf(16, 8, 8), intArrayOf(1, 1, 1), input = 1)
            // I420 has separate 8x8 U and V planes of 64 bytes, each with row stride 8. picture
            // with input 1 reads the input this frame was pushed to.
            assertTrue(rgb(lens.picture(LensPicture.LIVE, 1)).let { (r, g, b) -> g > 200 && r < 60 && b < 60 })
            lens.pushJpeg(jpeg(16, 16, 0xF0F010), 16, 16)
            assertTrue(rgb(lens.picture(LensPicture.LIVE)).let { (r, g, b) -> r > 200 && g > 200 && b < 80 })
            // The declared 8x8 size disagrees with the 16x16 JPEG, so the push is INVALID.
            assertEquals(BoardException.Code.INVALID, failure { lens.pushJpeg(jpeg(16, 16, 0), 8, 8) })
            // A buffer that opens with the Annex B start code is accepted on input 2, and an
            // arbitrary five-byte buffer is refused.
            lens.pushH264(byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1F), 640, 480, input = 2)
            assertEquals(BoardException.Code.INVALID, failure { lens.pushH264(byteArrayOf(1, 2, 3, 4, 5), 640, 480, input = 2) })
            // Input 3 is INVALID, while 0, 1 and 2 are accepted, as the wait below confirms.
            assertEquals(BoardException.Code.INVALID, failure { lens.pushJpeg(jpeg(16, 16, 0), 16, 16, input = 3) })
            waitUntil("three inputs") { lens.pipelineState.value?.inputs?.map { it.input } == listOf(0, 1, 2) }

            // A CameraX frame cropped at odd edges arrives as its even-aligned part: magenta, 14x12.
            val image = object : ImageProxy {
                // Each plane's buffer is its row stride squared: a 256-byte luma plane and two
                // 64-byte chroma planes.
                private val planes = listOf(16 to 107, 8 to 202, 8 to 222).map { (row, value) ->
                    object : ImageProxy.PlaneProxy {
                        override fun getRowStride() = row
                        override fun getPixelStride() = 1
                        override fun getBuffer() = plane(row * row, value)
                    }
                }.toTypedArray()
                override fun close() {}
                // The crop from (1,1) to (16,14) is 15x13. The picture comes out 14x12,
                // even-aligned, as asserted below.
                override fun getCropRect() = Rect(1, 1, 16, 14)
                override fun setCropRect(rect: Rect?) {}
                override fun getFormat() = 35
                override fun getHeight() = 16
                override fun getWidth() = 16
                override fun getPlanes() = planes
                override fun getImageInfo(): ImageInfo = TODO()
                override fun getImage(): Image? = null
            }
            image.pushInto(lens)
            val picture = ImageIO.read(ByteArrayInputStream(lens.picture(LensPicture.LIVE)))
            assertEquals(14 to 12, picture.width to picture.height)
            assertTrue(rgb(lens.picture(LensPicture.LIVE)).let { (r, g, b) -> r > 200 && g < 60 && b > 200 })

            // The system camera binds once the config selects its input; Robolectric has no camera, so the bind fails, is reported, ends the switching state, and zoom stays 1x.
            val owner = object : LifecycleOwner {
                override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            }
            VisionTelemetry.exporter = exporter
            val camera = SystemCamera(app, lens, input = 1)
            var committed = 0f
            // The zoom that SystemCamera commits is captured here and checked after commitZoom.
            camera.onZoomCommitted = { committed = it }
            camera.bind(owner)
            lens.patchConfig(ConfigPatch(cam = ConfigCamPatch(cams = listOf("app:1"))))
            // The bind is attempted only after the config patch selects app:1, so the wait watches
            // for the bind-failure telemetry record.
            waitUntil("bind attempted") { seen.any { (it as? TelemetryRecord)?.event == TelemetryEvent.CAMERA_SYSTEM_BIND_FAILED.value } }
            VisionTelemetry.exporter = null
            assertEquals(SystemCamera.State(active = true, isSwitching = false), camera.state.value)
            camera.setZoom(3f)
            camera.commitZoom()
            // The requested 3x is not applied without a working camera, so the committed zoom is
            // 1.
            assertEquals(1f, committed)
            camera.close()
        }
        model.destroy()
    }

    @Test
    fun `models load, unload and are destroyed, memory pressure releases idle ones, and encrypted ones need the device key`() {
        val model = Model(modelFile())
        // The board is built on the model but not opened, so the model counts as idle.
        val board = VantageBoard(BoardOptions(dir, startImmediately = false), model)
        try {
            model.load()
            waitUntil("model ready") { board.state.value.status.model.state == ModelState.Ready }
            // A running-low trim releases an idle model, which the board reports as Unloaded.
            MemoryPressure.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            waitUntil("idle model released") { board.state.value.status.model.state == ModelState.Unloaded }
            // Opening the board loads the model again.
            board.open()
            waitUntil("reloaded for the open board") { board.state.value.status.model.state == ModelState.Ready }
            MemoryPressure.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            // The open board's model is not idle: a second board on it finds it ready.
            VantageBoard(BoardOptions(dir, startImmediately = false), model).run { assertEquals(ModelState.Ready, state.value.status.model.state); destroy() }
            // An explicit unload takes effect even while the open board uses the model.
            model.unload()
            waitUntil("unloaded") { board.state.value.status.model.state == ModelState.Unloaded }
        } finally {
            board.close()
            board.destroy()
        }
        model.destroy()
        // After destroy, load fails as CLOSED. Building a Model on a file that does not exist
        // fails at once as INVALID.
        assertEquals(BoardException.Code.CLOSED, failure { model.load() })
        assertEquals(BoardException.Code.INVALID, failure { Model(File(dir, "missing.tflite")) })

        // Robolectric has no Android key store, so the device key for an encrypted model is missing.
        ModelKeys.install(app)
        val encrypted = Model(modelFile("lens.tflite.enc"))
        assertEquals(BoardException.Code.FAILED, failure { encrypted.load() })
        // The failed load leaves no key file behind in the no-backup directory.
        assertFalse(File(app.noBackupFilesDir, "model-key").exists())
        encrypted.destroy()
    }
}
