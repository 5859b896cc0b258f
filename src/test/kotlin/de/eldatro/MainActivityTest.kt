/*
 * Launches MainActivity through its launcher intent under Robolectric and checks that the splash
 * logo shows first and that the home screen with its overview replaces it once the main looper has
 * run on.
 */
package de.eldatro

import android.content.Intent
import de.eldatro.testing.AppUnderTest
import de.eldatro.testing.ComposeScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsTheSplashThenTheHomeScreen() {
        // The splash shows once per process; earlier tests in this sandbox may have shown it.
        AppUnderTest.resetFlags(splashShown = false)
        AppUnderTest.paceFrames()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val app = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // After 300 ms of idling, the logo must be on screen and the home screen not yet; a
        // further 2500 ms (2800 ms in all) must be enough for the home screen to appear.
        ComposeScreen.idle(300)
        assertTrue(ComposeScreen.has("SVS Logo"))
        assertFalse(ComposeScreen.has("Overview"))
        ComposeScreen.idle(2500)
        assertTrue(ComposeScreen.has("Overview"))
        assertTrue(ComposeScreen.has("No active match"))
        // Runs the activity through pause, stop and destroy so it does not stay alive for later
        // tests.
        app.pause().stop().destroy()
    }
}
