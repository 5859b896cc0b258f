/*
 * Checks the scoreboard Presentation on a display added through ShadowDisplayManager. It follows a
 * running X01 match, disappears while the activity is stopped, when its display is removed and
 * once an update is installing, and comes back on start or on a new display. It can also be turned
 * off from match settings or previewed on the tablet. launch() stores its controller in app for
 * teardown, and ComposeScreen.texts(display) reads the text of one display. One test starts its
 * own UpdateStandInServer and drives AppUpdater directly, so teardown clears the URL property as
 * well.
 */
package de.eldatro.ui.tv

import android.content.Intent
import android.provider.Settings
import android.view.Display
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import de.eldatro.BuildConfig
import de.eldatro.MainActivity
import de.eldatro.domain.update.UpdateChannel
import de.eldatro.domain.update.UpdateStatus
import de.eldatro.stubs.update.UpdateStandInServer
import de.eldatro.testing.AppUnderTest
import de.eldatro.testing.ComposeScreen
import de.eldatro.ui.x01.X01ViewModel
import de.eldatro.update.AppUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File

/** The TV scoreboard on a second display (issue 8), its switch and cast buttons, and its preview. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TvScoreboardTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Null until launch() runs, so teardown also works when a test fails before launching.
     */
    private var app: ActivityController<MainActivity>? = null

    @Before
    fun homeScreenPastTheSplash() {
        // Frames only as the clock moves, so running animations let the looper idle.
        AppUnderTest.paceFrames()
        AppUnderTest.resetFlags()
    }

    /** Leaves no activity, game screen or update install behind for the tests after. */
    @After
    fun closeTheApp() {
        app?.close()
        AppUnderTest.resetFlags()
        System.clearProperty(AppUpdater.BASE_URL_PROPERTY)
        AppUpdater.onInstallSuccess()
    }

    private fun launch(): ActivityController<MainActivity> {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Idles 600 ms after setup so the home screen is showing before the first click.
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { app = it; ComposeScreen.idle(600) }
    }

    private fun startMatch(vararg choices: String) {
        ComposeScreen.click("X01 Setup")
        choices.forEach { ComposeScreen.click(it) }
        ComposeScreen.click("Start Match")
    }

    /** Clicks the first node labelled [text], where [ComposeScreen.click] takes the last. */
    private fun clickFirst(text: String) {
        // Matches any node whose text list contains [text], not only nodes whose sole text it is.
        val node = ComposeScreen.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // Walks from the text node up through its parents to the nearest node with a click action,
        // because the label node itself may not be clickable.
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!()
        ComposeScreen.idle()
    }

    private fun idleUntil(condition: () -> Boolean) {
        // Checks up to 200 times in 50 ms steps, 10 s of looper time in all. Once the condition
        // holds, it idles once more and returns, and it fails if the condition never holds.
        repeat(200) { ComposeScreen.idle(50); if (condition()) return ComposeScreen.idle() }
        error("timed out")
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call only sees activities started
     * since the previous call.
     */
    private fun castSettingsOpened() =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.action == Settings.ACTION_CAST_SETTINGS

    @Test
    fun scoreboardShowsOnTheSecondDisplayFollowsTheMatchAndLeaves() {
        // A var because the display is removed and a new one is added later.
        var tv = ShadowDisplayManager.addDisplay("w960dp-h540dp")
        val activity = launch()
        // Same ViewModel instance as the screen's, read for tvDisplayState.
        val viewModel = ViewModelProvider(activity.get())[X01ViewModel::class.java]
        assertTrue(ComposeScreen.texts(tv).contains("READY FOR NEXT MATCH"))

        startMatch("Bull-out before match")
        assertTrue(ComposeScreen.texts(tv).contains("MATCH START • BULL-OUT"))
        // clickFirst picks the first "50" on screen, where ComposeScreen.click would take the
        // last.
        clickFirst("50")
        assertTrue(ComposeScreen.texts(tv).contains("BULL 50"))
        // The dartboard views colour a marker by its dart index: Home's throw in Home's arena colour.
        val marker = viewModel.tvDisplayState.activeVisit.darts.single()
        assertEquals(Color(0xFFFFD300), DART_MARKER_COLORS[marker.dartIndex])
        // The second thrower's 25 loses to Home's 50, so Home starts.
        ComposeScreen.click("25")
        ComposeScreen.click("🏆 HOME Starts!")

        ComposeScreen.click("Match Settings")
        ComposeScreen.click("Per Dart")
        ComposeScreen.click("Treble")
        ComposeScreen.click("20")
        // A single T20 takes 501 down to 441.
        assertTrue(ComposeScreen.texts(tv).containsAll(listOf("T20", "441", "Legs", "0 - 0")))
        assertEquals(listOf("T20"), viewModel.tvDisplayState.activeVisit.darts.map { it.label })
        // Two more T20s make 180, and 501 − 180 = 321.
        repeat(2) { ComposeScreen.click("Treble"); ComposeScreen.click("20") }
        assertTrue(ComposeScreen.texts(tv).containsAll(listOf("321", "180 • MAXIMUM!")))

        activity.stop()
        assertEquals(emptyList<String>(), ComposeScreen.texts(tv))
        activity.start()
        ComposeScreen.idle()
        assertTrue(ComposeScreen.texts(tv).contains("321"))
        ShadowDisplayManager.removeDisplay(tv)
        ComposeScreen.idle()
        assertEquals(emptyList<String>(), ComposeScreen.texts(tv))

        tv = ShadowDisplayManager.addDisplay("w960dp-h540dp")
        ComposeScreen.idle()
        assertTrue(ComposeScreen.texts(tv).contains("321"))
        // A dev release with VERSION_CODE + 1, so the check finds an update, and a 4096-byte APK
        // for the download.
        val releases = File(tmp.newFolder("releases"), "dev").apply { mkdirs() }
        File(releases, "release.json").writeText("""{"version_name":"0.2.0","version_code":${BuildConfig.VERSION_CODE + 1},"git_commit":"0000000","release_notes":"TV test"}""")
        File(releases, "eldatro.apk").writeBytes(ByteArray(4096))
        // The server's root is the folder above "dev", and the channel folder sits beneath it.
        val server = UpdateStandInServer(releases.parentFile!!).start()
        try {
            System.setProperty(AppUpdater.BASE_URL_PROPERTY, server.baseUrl)
            // Switching to DEV starts the check that idleUntil waits for.
            AppUpdater.setChannel(activity.get(), UpdateChannel.DEV)
            idleUntil { AppUpdater.status.value is UpdateStatus.UpdateAvailable }
            AppUpdater.downloadAndInstall(activity.get(), (AppUpdater.status.value as UpdateStatus.UpdateAvailable).manifest)
            idleUntil { AppUpdater.status.value is UpdateStatus.Installing }
            assertEquals(emptyList<String>(), ComposeScreen.texts(tv))
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop()
        }
    }

    @Test
    fun castButtonsOpenCastSettingsAndTheSwitchTurnsTheScoreboardOff() {
        val tv = ShadowDisplayManager.addDisplay("w960dp-h540dp")
        launch()
        ComposeScreen.click("Cast")
        assertTrue(castSettingsOpened())

        startMatch()
        // exact = false because the button's label has more text after "Cast connected".
        ComposeScreen.click("Cast connected", exact = false)
        assertTrue(castSettingsOpened())
        ComposeScreen.click("Match Settings")
        ComposeScreen.click("TV presentation")
        assertEquals(emptyList<String>(), ComposeScreen.texts(tv))
        assertTrue(ComposeScreen.has("Cast connected"))
        ComposeScreen.click("TV presentation")
        assertTrue(ComposeScreen.texts(tv).contains("Round 1/17"))
    }

    @Test
    fun previewShowsTheScoreboardOnTheTabletAndClosesWithItsIcon() {
        launch()
        startMatch()
        assertFalse(ComposeScreen.has("Round 1/17"))
        ComposeScreen.click("Match Settings")
        ComposeScreen.click("TV preview")
        assertTrue(ComposeScreen.texts(Display.DEFAULT_DISPLAY).containsAll(listOf("Round 1/17", "Legs", "0 - 0")))
        ComposeScreen.click("Close Preview")
        assertFalse(ComposeScreen.has("Round 1/17"))
    }
}
