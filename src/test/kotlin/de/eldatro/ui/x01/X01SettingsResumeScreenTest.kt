/*
 * Exercises the in-match settings sheet and the saved-match resume through the UI, using the
 * X01Play helpers on a landscape 1280x800dp screen. The first test toggles sheet options and
 * checks their effect on the keypad, stats, checkout hints and live deduction, then restarts and
 * clears the match; the second leaves a match, recreates the activity with the saved state kept,
 * resumes, and later cancels it.
 */
package de.eldatro.ui.x01

import de.eldatro.testing.ComposeScreen
import de.eldatro.testing.ComposeScreen.has
import de.eldatro.ui.x01.X01Play.board
import de.eldatro.ui.x01.X01Play.shown
import de.eldatro.ui.x01.X01Play.startMatch
import de.eldatro.ui.x01.X01Play.stats
import de.eldatro.ui.x01.X01Play.tap
import de.eldatro.ui.x01.X01Play.visit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** X01 jobs 9 and 10 of issue 7 on the screen: the match settings sheet, saving and resuming. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class X01SettingsResumeScreenTest {
    @After
    fun closeApp() = X01Play.close()

    @Test
    fun theSettingsSheetChangesKeypadStatsCheckoutsAndTheMatch() {
        startMatch("301")
        ComposeScreen.click("Match Settings")
        ComposeScreen.click("Fewer columns")
        assertTrue(has("Shortcut columns: 3"))
        // Each click toggles an option; the asserts below show the 80+ stat coming on while
        // checkout hints and live deduction go off.
        listOf("80+ stat", "Show checkouts", "Deduct live darts", "Close sheet").forEach(ComposeScreen::click)
        assertTrue(shown("95") && !shown("180"))
        // 131 counts as 100+ but not 80+ and leaves Anna on 170, whose checkout T20 T20 D25 is no
        // longer hinted.
        visit(131)
        assertTrue(stats(0).startsWith("80+ 0 100+ 1 "))
        assertFalse(has("T20 T20 D25"))
        tap("OK")
        ComposeScreen.click("Match Settings")
        tap("Per Dart")
        ComposeScreen.click("Close sheet")
        // With live deduction off, Anna's T20 is not taken from 170 before the visit is sent.
        tap("Treble", "20")
        assertEquals("170 Legs 0 - 0 301", board())
        ComposeScreen.click("Match Settings")
        ComposeScreen.click("Restart match")
        assertEquals("301 Legs 0 - 0 301", board())
        ComposeScreen.click("Match Settings")
        ComposeScreen.click("Clear match")
        assertTrue(has("No active match"))
    }

    @Test
    fun theSavedMatchIsResumedAfterARestartAndCancelledFromHome() {
        var app = startMatch()
        visit(60)
        ComposeScreen.click("Back")
        assertTrue(has("Active Match") && has("441"))
        assertTrue(X01Play.stateFile.exists())
        app.pause().stop().destroy()
        // fresh = false keeps the saved state file, so home offers the match again.
        app = X01Play.launch(fresh = false)
        ComposeScreen.click("Resume Match")
        X01Play.manualKeypad()
        assertEquals("441 Legs 0 - 0 501", board())
        visit(100)
        assertEquals("441 Legs 0 - 0 401", board())
        ComposeScreen.click("Back")
        ComposeScreen.click("Cancel Match")
        assertTrue(has("No active match"))
        app.pause().stop().destroy()
        // A relaunch after Cancel Match still finds no match, so cancelling also dropped the saved
        // state.
        X01Play.launch(fresh = false)
        assertTrue(has("No active match"))
    }
}
