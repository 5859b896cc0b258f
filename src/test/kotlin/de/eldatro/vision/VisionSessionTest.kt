package de.eldatro.vision

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbManager
import android.os.Looper
import com.obveno.vision.BoardKind
import com.obveno.vision.LinkBrowser
import com.obveno.vision.VisionTelemetry
import com.obveno.vision.protocol.BoardStatus
import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.ModelState
import com.obveno.vision.protocol.TelemetrySeverity
import com.obveno.vision.protocol.Turn
import de.eldatro.testing.waitUntil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The vision session's jobs through the engine stand-in (stubs/engine), which plays the dart hits
 * written to `<filesDir>/vantage/hits.txt` while the board runs. All vision tests stay in this
 * class: the stand-in library binds to one class loader.
 */
@RunWith(RobolectricTestRunner::class)
class VisionSessionTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val session get() = VisionSession.getInstance(app)

    /** Robolectric gives each test a new Application; the singleton keeps the one it was made with. */
    private val hits: File
        get() {
            // The session keeps a private appContext from the Application it was created with, so
            // the hits file must sit under that context's filesDir rather than the current test's.
            val field = VisionSession::class.java.getDeclaredField("appContext").apply { isAccessible = true }
            return File((field.get(session) as Context).filesDir, "vantage/hits.txt")
        }

    /**
     * Appends each entry as its own newline-ended line after whatever the file already holds.
     */
    private fun feed(vararg lines: String) = hits.appendText(lines.joinToString("\n", postfix = "\n"))

    /**
     * Runs a suspending call on the main dispatcher and holds the test thread until the block has
     * returned; shutdownForUpdate is called this way.
     */
    private fun onMain(block: suspend () -> Unit) {
        var done = false
        CoroutineScope(Dispatchers.Main).launch { block(); done = true }
        waitUntil("main-thread call") { done }
    }

    /**
     * USB cameras count as listened to while a receiver for USB device attachment is registered on
     * the application.
     */
    private fun usbListening() =
        shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) }

    private fun startUsb() {
        session.selectSourceMode(VisionSourceMode.UsbCameras)
        waitUntil("USB cameras running") { session.isRunning }
    }

    @Before
    fun closeBoard() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The session outlives tests, so the callback, previews, a Link device, a running board
        // and leftover hits from an earlier test are dropped before each one.
        session.onTurnChanged = null
        session.setPreviewActive(false)
        session.disconnectLinkDevice()
        onMain { session.shutdownForUpdate() }
        VisionSession.setBackgrounded(false)
        hits.delete()
        // A lens-correction choice made by a UI test stays in the session's preferences.
        (VisionSession::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(session) as SharedPreferences)
            .edit().remove("lens_correction_user_set").commit()
    }

    @Test
    fun `the runtime is set up on first use and a board opens when a match starts`() {
        assertTrue(VisionSession.runtimeInstalled)
        assertEquals(TelemetrySeverity.Debug, VisionTelemetry.consoleLevel)
        // Starting a match alone opens a board, and the bundled model must reach Ready.
        session.setMatchActive(true)
        waitUntil("open board with the bundled model") {
            session.state?.camState?.isOpened == true && session.state?.status?.model?.state == ModelState.Ready
        }
        session.setMatchActive(false)
    }

    @Test
    fun `choosing a source opens the board for it, and a match reopens the chosen Link device`() {
        session.selectSourceMode(VisionSourceMode.Off)
        // Off still opens a board but leaves it not running, and the headline still reports the
        // debugger.
        waitUntil("idle board") { session.state?.camState?.isOpened == true && !session.isRunning }
        assertEquals("Vision Off (Debugger Ready on :3180)", session.statusHeadline)

        startUsb()
        // USB mode reports four cameras and registers for USB attachments.
        assertEquals(4, session.numCameras)
        assertTrue(usbListening())

        session.connectLinkDevice(LinkBrowser(BoardKind.VANTAGE).use { it.devices.value.single() })
        waitUntil("Link device connected") { session.link?.cameraSource == "standin-link" && session.isRunning }
        // After a shutdown, activating a match reopens the Link device chosen before rather than
        // USB.
        onMain { session.shutdownForUpdate() }
        VisionSession.setBackgrounded(false)
        session.setMatchActive(true)
        waitUntil("Link device reopened") { session.link?.cameraSource == "standin-link" && session.isRunning }
        assertEquals(2, session.numCameras)
        assertTrue(session.state!!.config.cam.autoDistortion)
        session.setMatchActive(false)
    }

    @Test
    fun `commands are reflected in the running, calibration and status fields`() {
        startUsb()
        assertEquals("Uncalibrated" to "Uncalibrated", session.statusHeadline to session.statusBadgeText)

        session.requestCalibrate()
        waitUntil("calibrating") { session.isCalibrating }
        assertEquals("Calibrating…" to "Calibrating…", session.statusHeadline to session.statusBadgeText)
        waitUntil("calibrated") { session.isCalibrated && !session.isCalibrating }
        assertEquals("Ready for darts" to "Ready (4cam)", session.statusHeadline to session.statusBadgeText)

        // Stopped keeps the camera count in the badge with zero frames per second.
        session.requestStop()
        waitUntil("stopped") { !session.isRunning }
        assertEquals("Stopped" to "4 Cams • 0fps", session.statusHeadline to session.statusBadgeText)
        session.toggleRunning()
        waitUntil("running again") { session.isRunning }

        // Three T20s fill the visit, so the board asks for takeout; requestReset then clears the
        // darts without a takeout.
        feed("throw 0.0 0.6", "throw 0.0 0.6", "throw 0.0 0.6")
        waitUntil("three darts") { session.statusHeadline == "Take out darts" }
        assertEquals("Takeout", session.statusBadgeText)
        session.requestReset()
        waitUntil("reset") { session.currentTurnThrows.isEmpty() }
        assertEquals("Ready for darts", session.statusHeadline)

        session.toggleRunning()
        waitUntil("toggled off") { !session.isRunning }
        session.requestStart()
        waitUntil("started") { session.isRunning }
    }

    @Test
    fun `a detected visit reaches onTurnChanged with each event's own turn, then the takeout`() {
        val seen = mutableListOf<Pair<DetectionEvent, Turn>>()
        session.onTurnChanged = { event, turn -> seen += event to turn }
        startUsb()
        // T20 straight up, D16 at 234 degrees clockwise from the top, and a miss outside the board.
        feed("throw 0.0 0.6", "throw -0.7848 -0.5702", "throw 1.2 0.0", "takeout")
        // TakeoutFinished comes last, so waiting for it means all five callbacks have arrived.
        waitUntil("takeout finished") { seen.lastOrNull()?.first == DetectionEvent.TakeoutFinished }

        val throwDetected = DetectionEvent.ThrowDetected
        // Three ThrowDetected events, then a takeout start and finish, one callback each.
        assertEquals(
            listOf(throwDetected, throwDetected, throwDetected, DetectionEvent.TakeoutStarted, DetectionEvent.TakeoutFinished),
            seen.map { it.first },
        )
        // Each callback carries the turn as it was at that event: the takeout start still holds
        // all three darts, the finish holds none.
        assertEquals(
            listOf(listOf("T20"), listOf("T20", "D16"), listOf("T20", "D16", "Miss"), listOf("T20", "D16", "Miss"), emptyList()),
            seen.map { (_, turn) -> turn.throws.map { it.segmentName } },
        )
        // Segment number and multiplier: T20 is 20 x 3, D16 is 16 x 2, and a miss is 0 x 0.
        assertEquals(listOf(20 to 3, 16 to 2, 0 to 0), seen[2].second.throws.map { it.segmentNumber to it.multiplier })
    }

    @Test
    fun `previews show one picture per delivering camera slot`() {
        startUsb()
        // With camera slot 0 reported off, only slots 1 to 3 still deliver stats.
        feed("camera 0 off")
        waitUntil("camera 0 off") { session.state?.camStats?.map { it.slot } == listOf(1, 2, 3) }

        session.setPreviewActive(true)
        // Previews follow the delivering slots, so three; switching them off empties the list at
        // once, without waiting.
        waitUntil("three previews") { session.cameraPreviews.size == 3 }
        session.setPreviewActive(false)
        assertTrue(session.cameraPreviews.isEmpty())
    }

    @Test
    fun `nearby Link devices are listed in Link mode and one connects and disconnects`() {
        // Link mode opens an idle board, and the headline counts the devices found nearby, one
        // here.
        session.selectSourceMode(VisionSourceMode.Link)
        waitUntil("idle board and nearby devices") {
            session.state?.camState?.isOpened == true && session.statusHeadline == "1 Link device(s) found"
        }
        val device = session.nearbyDevices.single()
        assertEquals("standin-link", device.id)

        session.connectLinkDevice(device)
        waitUntil("connected") {
            // A connected Link device becomes the camera source, runs, and sets numCameras to its
            // cams.
            session.link?.cameraSource == device.id && session.isRunning && session.numCameras == device.cams
        }
        assertEquals(device, session.selectedLinkDevice)

        session.disconnectLinkDevice()
        // Disconnecting empties the camera source, stops the board and clears the selection.
        waitUntil("disconnected") { session.link?.cameraSource == "" && !session.isRunning }
        assertNull(session.selectedLinkDevice)
    }

    @Test
    fun `the background pauses detection and USB cameras, and an update shuts the board down`() {
        startUsb()
        // Backgrounding pauses the board and unregisters the USB receiver.
        VisionSession.setBackgrounded(true)
        waitUntil("paused") { session.boardStatus == BoardStatus.Paused }
        assertFalse(usbListening())
        // A throw fed while paused is held, not played, even after 300 ms and an idled main
        // looper.
        feed("throw 0.0 0.6")
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(session.currentTurnThrows.isEmpty())

        // Back in the foreground the held throw is played, giving T20, and USB listening returns.
        VisionSession.setBackgrounded(false)
        waitUntil("resumed with the dart") { session.currentTurnThrows.map { it.segmentName } == listOf("T20") }
        assertTrue(usbListening())

        // The board is kept before shutdown, because the session drops board and state at once
        // while the board object closes its cameras and turn afterwards.
        val board = session.board!!
        onMain { session.shutdownForUpdate() }
        assertNull(session.board)
        assertNull(session.state)
        assertFalse(usbListening())
        waitUntil("board closed") { !board.state.value.camState.isOpened && !board.state.value.turn.running }
    }
}
