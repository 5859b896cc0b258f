package de.eldatro.testing

import androidx.compose.runtime.MutableState
import de.eldatro.MainActivity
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
     * Closes the activities a test launched and lets their last frames run, so Compose's shared main
     * dispatcher waits for no frame that Robolectric drops between tests.
     */
    fun close(launched: List<ActivityController<MainActivity>>) {
        launched.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        ComposeScreen.idle(200)
    }
}
