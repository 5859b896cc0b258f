package de.eldatro.ui.x01

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.eldatro.MainActivity
import de.eldatro.testing.AppUnderTest
import de.eldatro.testing.ComposeScreen
import de.eldatro.vision.VisionSession
import de.eldatro.vision.VisionSourceMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Plays X01 on the screen as a user does: launch, set up a match at home, tap keys, read back. */
object X01Play {
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    val stateFile get() = File(RuntimeEnvironment.getApplication().filesDir, "active_match_state.dat")

    /** Starts the app (past the splash) on the home screen; [fresh] drops a saved match first. */
    fun launch(fresh: Boolean = true): ActivityController<MainActivity> {
        AppUnderTest.paceFrames()
        if (fresh) stateFile.delete()
        // The vision session outlives a test; a source left on by another test would auto-score.
        VisionSession.getInstance(RuntimeEnvironment.getApplication()).run { if (isEnabled) selectSourceMode(VisionSourceMode.Off) }
        return AppUnderTest.launch(launched)
    }

    /** Closes the activities a test launched, so none keeps its screen or camera previews for the tests after. */
    fun close() = AppUnderTest.close(launched).also { launched.clear() }

    /** Fills the X01 setup page ([choices]: chip and switch labels) and starts the match. */
    fun start(vararg choices: String) {
        ComposeScreen.click("X01 Setup")
        ComposeScreen.type("Player 1", "Anna")
        ComposeScreen.type("Player 2", "Ben")
        choices.forEach { ComposeScreen.click(it) }
        ComposeScreen.click("Start Match")
        manualKeypad()
    }

    fun startMatch(vararg choices: String) = launch().also { start(*choices) }

    /** Cameras the board reports turn on auto-scoring; with vision off the user picks the numpad. */
    fun manualKeypad() {
        if (VisionSession.getInstance(RuntimeEnvironment.getApplication()).isEnabled || ComposeScreen.has("Mode: ")) return
        ComposeScreen.click("Match Settings")
        tap("Turn Score")
        ComposeScreen.click("Close sheet")
    }

    /** A clickable node whose only text is [text]: keys, buttons, pills (not chalkboard cells). */
    private fun button(text: String, first: Boolean = false): SemanticsNode? = ComposeScreen.nodes().filter { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } == listOf(text)
    }.let { if (first) it.firstOrNull() else it.lastOrNull() }

    fun shown(text: String) = button(text) != null

    fun enabled(text: String) = button(text)!!.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Taps the keys or buttons labelled [texts], the last one of each label on screen. */
    fun tap(vararg texts: String) = texts.forEach { tapNode(it, first = false) }

    fun tapFirst(text: String) = tapNode(text, first = true)

    private fun tapNode(text: String, first: Boolean) {
        val node = button(text, first) ?: error("No button '$text' in ${ComposeScreen.texts()}")
        check(node.config.getOrNull(SemanticsProperties.Disabled) == null) { "Button '$text' is disabled" }
        node.config[SemanticsActions.OnClick].action!!()
        ComposeScreen.idle(200)
    }

    fun longPress(text: String) {
        button(text)!!.config[SemanticsActions.OnLongClick].action!!()
        ComposeScreen.idle(200)
    }

    /** Types a visit total on the turn numpad and confirms it. */
    fun visit(score: Int) = tap(*score.toString().map { it.toString() }.toTypedArray(), "OK")

    /** The scoreboard: both remaining scores around the sets/legs banner, e.g. "441 Legs 0 - 0 501". */
    fun board(): String {
        val t = ComposeScreen.texts()
        val banner = t.indexOfFirst { it == "Sets" || it == "Legs" }
        return t.subList(banner - 1, t.indexOfFirst { it == "80+" || it == "100+" }).joinToString(" ")
    }

    /** A player's stats strip, e.g. "100+ 0 140+ 0 180 1 Match Ø 180.00 Leg Ø 180.00 Best -". */
    fun stats(player: Int): String {
        val t = ComposeScreen.texts()
        val best = t.indices.filter { t[it] == "Best" }
        val start = if (player == 0) t.indexOfFirst { it == "80+" || it == "100+" } else best[0] + 2
        return t.subList(start, best[player] + 2).joinToString(" ")
    }

    /** The name after the "Started leg" marker (once the header no longer merges for swapping). */
    fun starter() = ComposeScreen.texts().let { it[it.indexOf("Started leg") + 1] }
}
