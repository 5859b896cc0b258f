/*
 * Drives the real MainActivity under Robolectric against an UpdateStandInServer. The server serves
 * one folder per channel from a temporary directory. The tests check the update banner, the path
 * from download through verification to install, and that a running match outlives the package
 * being replaced. setUp writes two releases, points AppUpdater at the server through a system
 * property, and clears the singleton's initialized flag so that each test's first launch checks
 * again. The tests read the screen through ComposeScreen, poll with waitFor and awaitCommit in 16
 * ms steps, and inject installer outcomes as broadcasts. tearDown closes every launched
 * controller, stops the server and clears the property.
 */
package de.eldatro.ui.home

import android.app.Application
import android.app.Presentation
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.eldatro.BuildConfig
import de.eldatro.MainActivity
import de.eldatro.domain.update.UpdateStatus
import de.eldatro.stubs.update.UpdateStandInServer
import de.eldatro.testing.AppUnderTest
import de.eldatro.testing.ComposeScreen
import de.eldatro.update.AppUpdater
import de.eldatro.update.UpdateInstallReceiver
import de.eldatro.vision.VisionSession
import java.io.File
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** The home screen's update banner against the update stand-in on loopback, and a match surviving the update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class UpdateFlowTest {
    /**
     * Gives each test its own releases tree, which the rule deletes after the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Holds one subfolder per channel, each with release.json and eldatro.apk. Tests rewrite these
     * files after the server has started and expect the next check or download to see the change.
     */
    private lateinit var root: File
    private lateinit var server: UpdateStandInServer
    /**
     * Every controller started in a test is added here, including the one built by hand from the
     * package-replaced restart intent, so tearDown can close them all.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        root = tmp.newFolder("releases")
        // The dev release carries VERSION_CODE + 1, which makes it newer than the running build,
        // so the banner offers it. The stable release equals the build exactly, so switching to
        // stable reports up to date.
        release("dev", "0.2.0", BuildConfig.VERSION_CODE + 1, "abc1234")
        release("stable", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.GIT_COMMIT)
        server = UpdateStandInServer(root).start()
        // Must be set before the first launch, because that launch already performs the silent
        // check against this URL.
        System.setProperty(AppUpdater.BASE_URL_PROPERTY, server.baseUrl)
        // AppUpdater is a process singleton: a fresh process checks at its first start.
        AppUpdater::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AppUpdater, false)
        AppUpdater.onInstallSuccess()
        // waitFor advances the clock in 16 ms steps, and with paced frames the banner's animations
        // still let the looper go idle between those steps.
        AppUnderTest.paceFrames()
    }

    @After
    fun tearDown() {
        AppUnderTest.close(launched)
        server.stop()
        // Without this, the next test's AppUpdater would still point at this test's stopped
        // server.
        System.clearProperty(AppUpdater.BASE_URL_PROPERTY)
        AppUnderTest.resetFlags()
    }

    @Test
    fun startChecksSilentlyAndTheBannerChecksAgainOnRequestAndChannelSwitch() {
        val first = launch()
        // The banner shows the version name, then the version code and commit joined by a bullet.
        // For example, with VERSION_CODE 5 the text reads "v0.2.0 (6 • abc1234)".
        waitFor("Update Available: v0.2.0 (${BuildConfig.VERSION_CODE + 1} • abc1234)")
        assertTrue(ComposeScreen.has("Notes for 0.2.0"))
        assertTrue(ComposeScreen.has("OTA Channel: DEV"))

        ComposeScreen.click("STABLE")
        waitFor("Up to date (Stable)")
        // Written while the server is running. Version code + 2 is newer than the build, so the
        // re-check that follows must report it.
        release("stable", "0.3.0", BuildConfig.VERSION_CODE + 2, "def5678")
        ComposeScreen.click("Erneut prüfen")
        waitFor("Update Available: v0.3.0")

        // The activity is fully destroyed, so the second activity has to show STABLE from state
        // kept outside the first one, not the default DEV.
        first.pause().stop().destroy()
        launch()
        assertTrue(ComposeScreen.has("OTA Channel: STABLE"))
    }

    @Test
    fun updateDownloadsVerifiesInstallsAndShowsTheInstallerResult() {
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp")
        launch()
        // The latest dialog is the scoreboard shown on the display added above.
        val tv = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(tv.isShowing)
        val vision = VisionSession.getInstance(app)
        assertNotNull(vision.board)
        waitFor("Update Available: v0.2.0")

        // A bad download ends in the error with retry.
        val apk = File(root, "dev/eldatro.apk")
        val good = apk.readBytes()
        // Only the first byte of a copy changes, so the file keeps its size. good holds the
        // original bytes so they can be restored before the retry.
        apk.writeBytes(good.copyOf().also { it[0] = (it[0] + 1).toByte() })
        tap("Update")
        waitFor("SHA-256 mismatch")
        apk.writeBytes(good)

        // Synchronized because the collector appends from whichever thread AppUpdater emits on,
        // while the test thread reads the list in the assertion.
        val seen = Collections.synchronizedList(mutableListOf<UpdateStatus>())
        // With Unconfined, collection starts at once inside launch, so the collector is subscribed
        // before Retry is tapped.
        val collector = CoroutineScope(Dispatchers.Unconfined)
        collector.launch { AppUpdater.status.collect { seen += it } }
        tap("Retry")
        waitFor("Installing update… Confirm if prompted")
        awaitCommit(1)
        collector.cancel()
        // release() writes 300 000 bytes, so some Downloading status must report bytesDownloaded
        // as 300000. The collected list becomes the failure message.
        assertTrue(seen.toString(), seen.any { it is UpdateStatus.Downloading && it.bytesDownloaded == good.size.toLong() })
        assertFalse(tv.isShowing)
        assertNull(vision.board)

        // The message string passed here is what the error banner must show.
        installerResult(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        waitFor("INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        tap("Retry")
        waitFor("Installing update… Confirm if prompted")
        // The shadow's broadcast list keeps every earlier commit, so the count is cumulative: the
        // retry's commit is the second one.
        awaitCommit(2)
        installerResult(PackageInstaller.STATUS_SUCCESS, null)
        waitFor("Prüfen")
        assertEquals(UpdateStatus.Idle, AppUpdater.status.value)
    }

    @Test
    fun theRunningMatchIsResumedAfterThePackageIsReplaced() {
        val before = launch()
        ComposeScreen.click("X01 Setup")
        ComposeScreen.click("301")
        ComposeScreen.click("Start Match")
        // If the keypad shows no "Mode: " label, the test switches the match to Turn Score in the
        // settings sheet, so that a single "180" button exists to tap.
        if (!ComposeScreen.has("Mode: ")) {
            ComposeScreen.click("Match Settings")
            tap("Turn Score")
            ComposeScreen.click("Close sheet")
        }
        tap("180")
        ComposeScreen.idle(300)

        // The installer replaces the package: the process ends, the system sends MY_PACKAGE_REPLACED.
        before.pause().stop().destroy()
        // Clears the flags the way a new process would start, including showing the splash again.
        AppUnderTest.resetFlags(splashShown = false)
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        ComposeScreen.idle(100)
        // The package-replaced receiver must start MainActivity. That started intent is popped
        // here and then used to build the new activity.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        launched += Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        // Long enough to get past the splash that was re-enabled above before the home screen is
        // checked.
        ComposeScreen.idle(2500)
        assertTrue(ComposeScreen.has("Active Match"))
        assertTrue(ComposeScreen.has("121"))
        ComposeScreen.click("Resume Match")
        assertTrue(ComposeScreen.has("Match Settings"))
        assertTrue(ComposeScreen.has("121"))
    }

    private fun launch() = AppUnderTest.launch(launched)

    /** Taps the button whose only text is [text], without letting time pass. */
    private fun tap(text: String) {
        // Takes the last match in nodes() order. The node's text must be exactly [text] and
        // nothing else, so "Update" does not match "Update Available: v0.2.0 (…)".
        val node = ComposeScreen.nodes().lastOrNull {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } == listOf(text)
        } ?: error("No button '$text' in ${ComposeScreen.texts()}")
        // Invokes the click action directly, so no frames run here. The caller's following waitFor
        // is what advances time.
        node.config[SemanticsActions.OnClick].action!!()
    }

    /** Lets time pass in frame steps until [text] is on screen. */
    private fun waitFor(text: String) {
        // The deadline is wall-clock time, while each 16 ms idle advances the looper by about one
        // frame.
        val deadline = System.currentTimeMillis() + 10_000
        while (!ComposeScreen.has(text)) {
            check(System.currentTimeMillis() < deadline) { "No '$text' in ${ComposeScreen.texts()}" }
            ComposeScreen.idle(16)
        }
    }

    /** Waits for the [count]th package installer commit, whose result the installer sends later. */
    private fun awaitCommit(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        // Counts broadcasts with the install-status action that carry no EXTRA_STATUS.
        // installerResult always adds EXTRA_STATUS, so its broadcasts never raise this count.
        val commits = { shadowOf(app).broadcastIntents.count { it.action == UpdateInstallReceiver.ACTION_INSTALL_STATUS && !it.hasExtra(PackageInstaller.EXTRA_STATUS) } }
        while (commits() < count) {
            check(System.currentTimeMillis() < deadline) { "no installer commit" }
            ComposeScreen.idle(16)
        }
        // Gives the UI 100 ms to react to the commit before the test asserts.
        ComposeScreen.idle(100)
    }

    /** Delivers an installer result the way the system installer does, through the receiver. */
    private fun installerResult(status: Int, message: String?) {
        app.sendBroadcast(
            Intent(app, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        )
        // Lets the receiver's status change reach the banner before the caller waits for its text.
        ComposeScreen.idle(200)
    }

    /**
     * Writes or overwrites one channel's manifest and APK. The release notes are derived from the
     * name, so the 0.2.0 release shows "Notes for 0.2.0".
     */
    private fun release(channel: String, name: String, code: Int, commit: String) {
        val dir = File(root, channel).apply { mkdirs() }
        File(dir, "release.json").writeText(
            """{"version_name": "$name", "version_code": $code, "git_commit": "$commit", "release_notes": "Notes for $name"}"""
        )
        // The bytes are seeded by the version code, so the same code always gives the same 300 000
        // bytes.
        File(dir, "eldatro.apk").writeBytes(Random(code).nextBytes(300_000))
    }
}
