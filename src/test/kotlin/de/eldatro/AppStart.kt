package de.eldatro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import de.eldatro.league.LeagueClient
import de.eldatro.stubs.league.LeagueStandInServer
import de.eldatro.stubs.update.UpdateStandInServer
import de.eldatro.testing.ComposeScreen
import de.eldatro.update.AppUpdater
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine (README: `mvn -B test -Dtest=AppStart`; not part of the test
 * run). Robolectric, the Android host here, launches MainActivity through its launcher intent
 * with the stand-ins of stubs/ running on loopback (engine, league server, update server), keeps
 * the main looper running, prints the text on screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppStart {
    @Test
    fun start() {
        val league = LeagueStandInServer(File("stubs/league-server/league-data.json")).start()
        val releases = File("target/start-releases")
        File(releases, BuildConfig.DEFAULT_UPDATE_CHANNEL).apply { mkdirs() }.let { channel ->
            File(channel, "eldatro.apk").writeBytes(ByteArray(64 * 1024) { it.toByte() })
            File(channel, "release.json").writeText(
                """{"version_name":"0.2.0","version_code":${BuildConfig.VERSION_CODE + 1},"git_commit":"0000000",""" +
                    """"release_notes":"Stand-in release","published_at":"2026-12-01T00:00:00Z"}"""
            )
        }
        val updates = UpdateStandInServer(releases).start()
        System.setProperty(LeagueClient.BASE_URL_PROPERTY, league.baseUrl)
        System.setProperty(AppUpdater.BASE_URL_PROPERTY, updates.baseUrl)

        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        ComposeScreen.idle(1000)
        println("--- splash ---\n" + ComposeScreen.texts().joinToString("\n"))
        ComposeScreen.idle(3000)
        println("--- screen ---\n" + ComposeScreen.texts().joinToString("\n"))

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
        updates.stop()
        league.stop()
    }
}
