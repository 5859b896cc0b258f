package de.eldatro

import android.content.Intent
import androidx.compose.runtime.MutableState
import de.eldatro.testing.ComposeScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsTheSplashThenTheHomeScreen() {
        // The splash shows once per process; earlier tests in this sandbox may have shown it.
        MainActivity::class.java.getDeclaredField("hasShownInitialSplash").apply { isAccessible = true }.set(null, false)
        @Suppress("UNCHECKED_CAST")
        (MainActivity::class.java.getDeclaredField("activeInGameScreen\$delegate").apply { isAccessible = true }
            .get(null) as MutableState<Boolean>).value = false
        // Frames follow the looper's clock, so running animations let it idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val app = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        ComposeScreen.idle(300)
        assertTrue(ComposeScreen.has("SVS Logo"))
        assertFalse(ComposeScreen.has("Overview"))
        ComposeScreen.idle(2500)
        assertTrue(ComposeScreen.has("Overview"))
        assertTrue(ComposeScreen.has("No active match"))
        app.pause().stop().destroy()
    }
}
