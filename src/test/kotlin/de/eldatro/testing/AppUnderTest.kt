package de.eldatro.testing

import android.content.Intent
import androidx.compose.runtime.MutableState
import de.eldatro.MainActivity
import de.eldatro.vision.VisionSession
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** What the UI tests do around the app, which shares one process (and MainActivity's flags) with the other tests. */
object AppUnderTest {

    /** Frames follow the looper's clock, so running animations (pulses, menus) let the looper idle. */
    fun paceFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ComposeScreen.resumeFrames()
    }

    /** MainActivity's companion flags live as long as the process: the splash shown once, the game screen a match opens. */
    fun resetFlags(splashShown: Boolean = true) {
        MainActivity::class.java.getDeclaredField("hasShownInitialSplash").apply { isAccessible = true }.set(null, splashShown)
        @Suppress("UNCHECKED_CAST")
        (MainActivity::class.java.getDeclaredField("activeInGameScreen\$delegate").apply { isAccessible = true }
            .get(null) as MutableState<Boolean>).value = false
    }

    /**
     * Starts the app from the launcher (past the splash), adds it to [launched] and waits for the
     * vision board, which loads in the background; the cameras it reports can switch the keypad.
     */
    fun launch(launched: MutableList<ActivityController<MainActivity>>): ActivityController<MainActivity> {
        resetFlags()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().also { controller ->
            launched += controller
            repeat(100) { if (VisionSession.getInstance(controller.get()).state == null) ComposeScreen.idle(100) }
            ComposeScreen.idle(300)
        }
    }

    /**
     * Closes the activities a test launched and lets their last frames run, so Compose's shared main
     * dispatcher waits for no frame that Robolectric drops between tests.
     */
    fun close(launched: List<ActivityController<MainActivity>>) {
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        ComposeScreen.idle(200)
    }
}
