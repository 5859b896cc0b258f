/*
 * Runs MainActivity with camera auto-scoring through the VisionSession singleton. Detections are
 * fed by appending lines such as "throw x y" and "takeout" to the hits file under the session's
 * filesDir. Before each test, camera permission is granted, any link device is disconnected, the
 * board is shut down on the main dispatcher and awaited, the backgrounded flag is cleared, and the
 * hits file is deleted so that no earlier lines carry over. waitFor polls in 50 ms steps against a
 * 10 s wall-clock deadline, and tests check both screen texts and session or ViewModel state. The
 * session outlives each activity, so teardown destroys the activity but the @Before reset is what
 * gives each test a fresh board.
 */
package de.eldatro.ui.vision

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModelProvider
import com.obveno.vision.protocol.BoardStatus
import de.eldatro.MainActivity
import de.eldatro.testing.AppUnderTest
import de.eldatro.testing.ComposeScreen
import de.eldatro.testing.ComposeScreen.click
import de.eldatro.ui.x01.X01ViewModel
import de.eldatro.vision.VisionSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Camera auto-scoring as a user meets it in the app, with the engine stand-in playing the hits
 * written to `<filesDir>/vantage/hits.txt` (see VisionSessionTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AutoScoringTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session get() = VisionSession.getInstance(app)
    private lateinit var controller: ActivityController<MainActivity>
    private val viewModel get() = ViewModelProvider(controller.get())[X01ViewModel::class.java]

    /**
     * Reads the session's private appContext by reflection, so the path uses the same filesDir the
     * session reads.
     */
    private val hits: File
        get() {
            val field = VisionSession::class.java.getDeclaredField("appContext").apply { isAccessible = true }
            return File((field.get(session) as Context).filesDir, "vantage/hits.txt")
        }

    /**
     * Appends rather than overwrites and ends every line with a newline, so lines fed in several
     * calls stay separate.
     */
    private fun feed(vararg lines: String) = hits.appendText(lines.joinToString("\n", postfix = "\n"))

    /**
     * Matches a whole text only, so "T20" does not match "T20 D25".
     */
    private fun shows(text: String) = text in ComposeScreen.texts()

    private fun waitFor(what: String, condition: () -> Boolean) {
        // 10 s in nanoseconds, measured in wall-clock time while the looper advances 50 ms per
        // step.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what in ${ComposeScreen.texts()}" }
            ComposeScreen.idle(50)
        }
    }

    private fun waitFor(text: String) = waitFor(text) { shows(text) }

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        // "Vision Setup" appearing is taken as the home screen being ready.
        waitFor("Vision Setup")
    }

    /** Opens the setup sheet from home, chooses [source] and waits for [ready]. */
    private fun chooseSource(source: String, ready: String) {
        click("Vision Setup")
        click(source)
        waitFor(ready)
        click("Close")
    }

    @Before
    fun freshAppAndBoard() {
        // The visit total pulses forever: frames follow the looper's clock, not each other.
        AppUnderTest.paceFrames()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppUnderTest.resetFlags()
        session.disconnectLinkDevice()
        var done = false
        // shutdownForUpdate suspends on the main looper, so it only finishes while waitFor idles
        // that looper. done records when it has finished.
        CoroutineScope(Dispatchers.Main).launch { session.shutdownForUpdate(); done = true }
        waitFor("board shut down") { done }
        // A stop in an earlier test may have left the session backgrounded, which would keep the
        // board paused.
        VisionSession.setBackgrounded(false)
        // Deleted only after the shutdown, so the next board does not replay earlier lines.
        hits.delete()
    }

    @After
    fun closeApp() {
        controller.pause().stop().destroy()
        AppUnderTest.resetFlags()
        // Lets the last frame run: a frame still scheduled when the looper is reset stops all later ones.
        ComposeScreen.idle(100)
    }

    @Test
    fun `the setup sheet chooses the source, asks for the camera, drives the board and shows previews`() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch()
        click("Vision Setup")
        assertTrue(shows("Auto-Scoring Cameras"))
        click("USB Cameras")
        waitFor("Camera permission required")

        click("Grant Camera Permission")
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Answers the recorded permission request with a denial by calling the activity directly,
        // because the shadow only records the request.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ComposeScreen.idle()
        assertEquals("Camera permission denied", session.openError)
        assertTrue(shows("Grant Camera Permission"))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click("Grant Camera Permission")
        waitFor("Uncalibrated")
        waitFor("Camera 4 preview")
        click("Off")
        waitFor("No camera images")
        click("USB Cameras")
        waitFor("Camera 4 preview")
        click("Calibrate")
        waitFor("Ready (4cam)")
        click("Stop")
        waitFor("Start")
        assertTrue(shows("Stopped"))
        click("Start")
        waitFor("Ready for darts")

        // Three darts complete a visit, and the board then asks for the darts to be taken out.
        feed("throw 0.0 0.6", "throw 0.0 0.6", "throw 0.0 0.6")
        waitFor("Take out darts")
        click("Reset")
        waitFor("Ready for darts")

        // Remembers the current value, so the toggle is checked as a flip whichever value it
        // started with.
        val lensCorrected = session.state!!.config.cam.autoDistortion
        click("Lens Correction")
        waitFor("lens correction on the board") { session.state!!.config.cam.autoDistortion != lensCorrected }

        click("Obveno Link")
        waitFor("Nearby Link Devices")
        waitFor("Connect")
        click("Connect")
        waitFor("Disconnect")
        // The link device shows Camera 2 but not Camera 3, so its camera count differs from the
        // USB source's four.
        waitFor("Camera 2 preview")
        assertFalse(shows("Camera 3 preview"))
        click("Disconnect")
        waitFor("Connect")

        click("Close")
        assertFalse(shows("Auto-Scoring Cameras"))
        assertTrue(session.cameraPreviews.isEmpty())
    }

    @Test
    fun `a match scores detected darts, with corrections, takeout, Next and reset`() {
        launch()
        chooseSource("Off", "Vision Off (Debugger Ready on :3180)")
        click("X01 Setup")
        click("Start Match")
        // The board's cameras switch the keypad to auto-scoring, even with the source off.
        waitFor("Next")

        click("Match Settings")
        click("Camera setup")
        click("USB Cameras")
        waitFor("Stop")
        click("Close")

        // T20 straight up and D16 at 234 degrees clockwise from the top.
        feed("throw 0.0 0.6", "throw -0.7848 -0.5702")
        waitFor("D16")
        // Selecting the detected T20 and then tapping 19 corrects that dart to T19.
        click("T20")
        click("19")
        assertTrue(shows("T19") && !shows("T20"))
        click("D16")
        click("Clear slot")
        assertFalse(shows("D16"))
        feed("takeout")
        // Only the corrected T19 counts after D16 is cleared: 501 − 57 = 444.
        waitFor("visit committed") { viewModel.matchState.remainingScore(0) == 444 }
        assertFalse(shows("T19"))

        feed("throw 0.0 0.6")
        waitFor("T20")
        click("Next")
        // Player 1's single T20 committed through Next: 501 − 60 = 441.
        assertEquals(441, viewModel.matchState.remainingScore(1))
        waitFor("board reset") { session.currentTurnThrows.isEmpty() }
        assertFalse(shows("T20"))

        feed("throw 0.0 0.6")
        waitFor("T20")
        click("Cameras")
        click("Reset")
        click("Close")
        waitFor("visit cleared") { !shows("T20") }
        // The reset visit is not scored, so player 0 stays at 444.
        assertEquals(444, viewModel.matchState.remainingScore(0))
    }

    @Test
    fun `the bull-out arena records detected bull-out darts and the takeout decides it`() {
        launch()
        chooseSource("USB Cameras", "Stop")
        click("X01 Setup")
        click("Bull-out before match")
        click("Start Match")
        waitFor("Throw 1 dart at Bull…")

        feed("throw 0.0 0.0")
        waitFor("DOUBLE BULL (50)")
        feed("throw 0.0 0.065")
        waitFor("SINGLE BULL (25)")
        feed("takeout")
        waitFor("bull-out decided") { viewModel.matchState.activeBullOut == null }
        // The first thrower's double bull (50) beats the single bull (25), so player 0 starts.
        assertEquals(0, viewModel.matchState.activePlayer)
        assertFalse(shows("DOUBLE BULL (50)"))
        assertTrue(shows("Next"))
    }

    @Test
    fun `the camera permission is checked again on resume and the background pauses the board`() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch()
        click("Vision Setup")
        click("USB Cameras")
        waitFor("Camera permission required")

        controller.pause()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        controller.resume()
        waitFor("Retry USB Cameras")
        assertFalse(shows("Camera permission required"))
        click("Retry USB Cameras")
        waitFor("Stop")

        // pause() and stop() put the app in the background.
        controller.pause().stop()
        waitFor("board paused") { session.boardStatus == BoardStatus.Paused }
        controller.start().resume()
        waitFor("board resumed") { session.boardStatus == BoardStatus.Throw }
    }
}
