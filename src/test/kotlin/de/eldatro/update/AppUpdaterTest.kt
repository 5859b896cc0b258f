/*
 * Checks AppUpdater's update flow against a local release server: a dev channel one build newer
 * than the running app and a stable channel equal to it, both written into a temporary folder by
 * release(). setUp starts the server, points AppUpdater at it through a system property and resets
 * the process-wide updater; each test then picks a channel and polls the status flow with await,
 * which also advances the main looper. The tests cover the check, the download into a
 * PackageInstaller session, the installer's results, a corrupted download and the relaunch after
 * the package is replaced.
 */
package de.eldatro.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import de.eldatro.BuildConfig
import de.eldatro.MainActivity
import de.eldatro.domain.update.UpdateChannel
import de.eldatro.domain.update.UpdateManifest
import de.eldatro.domain.update.UpdateStatus
import de.eldatro.stubs.update.UpdateStandInServer
import java.io.File
import java.time.Duration
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var server: UpdateStandInServer
    private lateinit var devPackage: File

    @Before
    fun setUp() {
        val root = tmp.newFolder("releases")
        // The dev build's version code is one above the running build's, so the dev check finds an
        // update; stable repeats the running build, so it is up to date.
        devPackage = release(root, "dev", "0.2.0", BuildConfig.VERSION_CODE + 1, "abc1234")
        release(root, "stable", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.GIT_COMMIT)
        server = UpdateStandInServer(root).start()
        System.setProperty(AppUpdater.BASE_URL_PROPERTY, server.baseUrl)
        // AppUpdater is a process singleton: an earlier test may have left it installing.
        AppUpdater.onInstallSuccess()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(AppUpdater.BASE_URL_PROPERTY)
    }

    @Test
    fun checkFindsANewerBuildAndTheRunningOne() {
        val manifest = checkDev()
        assertEquals(BuildConfig.VERSION_CODE + 1, manifest.versionCode)
        // The manifest's size matches the served package, the 300,000 bytes written by release().
        assertEquals(devPackage.length(), manifest.sizeBytes)

        AppUpdater.setChannel(app, UpdateChannel.STABLE)
        val upToDate = await { AppUpdater.status.value as? UpdateStatus.UpToDate }
        assertEquals(UpdateStatus.UpToDate(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, UpdateChannel.STABLE), upToDate)
    }

    @Test
    fun downloadAndInstallCommitsASessionAndTheInstallerResultEndsIt() {
        val manifest = checkDev()
        // A synchronized list fed by an Unconfined collector records every status as it is
        // emitted, including the short-lived Downloading and Installing states that status.value
        // has already left by the time await returns.
        val seen = Collections.synchronizedList(mutableListOf<UpdateStatus>())
        val collector = CoroutineScope(Dispatchers.Unconfined)
        collector.launch { AppUpdater.status.collect { seen += it } }

        AppUpdater.downloadAndInstall(app, manifest)
        // The commit shows up as a recorded broadcast with the install-status action; its session
        // id extra is read below.
        val commit = await {
            shadowOf(app).broadcastIntents.lastOrNull { it.action == UpdateInstallReceiver.ACTION_INSTALL_STATUS }
        }
        collector.cancel()
        // At least one Downloading status reported the full size.
        assertTrue(seen.toString(), seen.any { it is UpdateStatus.Downloading && it.bytesDownloaded == manifest.sizeBytes })
        assertTrue(seen.toString(), UpdateStatus.Installing(manifest) in seen)
        // The file kept in the cache is byte for byte the dev package.
        assertArrayEquals(devPackage.readBytes(), File(app.cacheDir, "updates/eldatro-update.apk").readBytes())
        val sessionId = commit.getIntExtra(UpdateInstallReceiver.EXTRA_SESSION_ID, -1)
        // The session id from the broadcast names a session for this app's own package.
        assertEquals(app.packageName, app.packageManager.packageInstaller.getSessionInfo(sessionId)?.appPackageName)

        // A failure result becomes an Error that keeps the installer's message and the manifest; a
        // later success returns the updater to Idle.
        installerResult(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        assertEquals(UpdateStatus.Error("INSTALL_FAILED_UPDATE_INCOMPATIBLE", manifest), AppUpdater.status.value)
        installerResult(PackageInstaller.STATUS_SUCCESS, null)
        assertEquals(UpdateStatus.Idle, AppUpdater.status.value)
    }

    @Test
    fun corruptedDownloadEndsInErrorKeepingTheManifest() {
        val manifest = checkDev()
        // Adding 1 to the first byte keeps the size but changes the content after the check, so
        // the download no longer matches the manifest and the error names the failed SHA-256
        // check.
        devPackage.writeBytes(devPackage.readBytes().also { it[0] = (it[0] + 1).toByte() })

        AppUpdater.downloadAndInstall(app, manifest)
        val error = await { AppUpdater.status.value as? UpdateStatus.Error }
        assertEquals(manifest, error.manifest)
        assertTrue(error.message, error.message.contains("SHA-256"))
    }

    @Test
    fun packageReplacedStartsMainActivity() {
        // The system's package-replaced broadcast is sent and the main looper run so the receiver
        // handles it; the next started activity must be MainActivity.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    private fun checkDev(): UpdateManifest {
        AppUpdater.setChannel(app, UpdateChannel.DEV)
        return await { (AppUpdater.status.value as? UpdateStatus.UpdateAvailable)?.manifest }
    }

    /** Delivers an installer result the way the system installer does, through the receiver. */
    private fun installerResult(status: Int, message: String?) {
        // An explicit intent to UpdateInstallReceiver carrying the status and message extras the
        // installer sets; idling the main looper afterwards runs the receiver before the test
        // reads the status.
        app.sendBroadcast(
            Intent(app, UpdateInstallReceiver::class.java)
                .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun release(root: File, channel: String, name: String, code: Int, commit: String): File {
        // Lays out <root>/<channel>/release.json next to a package file named after the version
        // name.
        val dir = File(root, channel).apply { mkdirs() }
        File(dir, "release.json").writeText(
            """{"version_name": "$name", "version_code": $code, "git_commit": "$commit", "release_notes": "Build $name"}"""
        )
        // The package is 300,000 bytes from a Random seeded with the version code, so a given code
        // always yields the same bytes, and dev and stable use different seeds.
        return File(dir, "eldatro-$name.apk").apply { writeBytes(Random(code).nextBytes(300_000)) }
    }

    /** Lets main-looper time pass (the vision shutdown waits on it) until [value] is there. */
    private fun <T : Any> await(value: () -> T?): T {
        // Gives up after 10 seconds of wall time, failing with an IllegalStateException from
        // check.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Each round advances the main looper's clock by 50 ms, then sleeps 10 ms of real time
            // so background work can progress before the next poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
