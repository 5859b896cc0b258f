/*
 * Plays whole X01 matches through the app's Compose screens under Robolectric at a landscape
 * 1280x800dp size, one rule or screen per test, driving everything through X01Play. Each test
 * starts with startMatch, which launches with any saved match deleted, names the players Anna and
 * Ben, clicks the given setup labels and picks the turn numpad; closeApp closes the launched
 * activities afterwards. Results are read back with board(), which joins the screen texts from
 * Anna's remaining score through the Sets/Legs banner to Ben's remaining score.
 */
package de.eldatro.ui.x01

import de.eldatro.testing.ComposeScreen
import de.eldatro.testing.ComposeScreen.has
import de.eldatro.ui.x01.X01Play.board
import de.eldatro.ui.x01.X01Play.enabled
import de.eldatro.ui.x01.X01Play.startMatch
import de.eldatro.ui.x01.X01Play.starter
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

/** X01 jobs 1-5 of issue 7, played on the screen: set-up, both keypads, the rules, the match end. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class X01MatchScreenTest {
    @After
    fun closeApp() = X01Play.close()

    @Test
    fun theSetUpPageStartsTheMatchItDescribes() {
        startMatch("301", "Double In", "Master Out", "First to", "2 Legs", "3 Sets", "Bull-out before match", "Bull-out after 51 darts")
        assertTrue(has("X01 (301)"))
        assertTrue("Double In • Master Out" in ComposeScreen.texts())
        assertTrue("First to 3 Sets (2 Legs)" in ComposeScreen.texts())
        assertTrue(has("Bull-Out for first throw") && has("Anna throws"))
        // Ben wins the bull-out and throws first, so his 60 leaves 301 - 60 = 241 on the right
        // while Anna still shows 301; choosing sets adds a Sets counter to the banner.
        tap("Ben starts")
        visit(60)
        assertEquals("301 Sets 0 - 0 Legs 0 - 0 241", board())
    }

    @Test
    fun theTurnNumpadScoresTotalsLeftScoresShortcutsAndCheckouts() {
        startMatch("301")
        visit(60)
        // The 140 shortcut scores Ben's visit at once; Anna then types what she has left, 101, so
        // her visit counts as 241 - 101 = 140.
        tap("140")
        tap("1", "0", "1", "Left")
        assertEquals("101 Legs 0 - 0 161", board())
        // A long press turns the 26 shortcut into 121, which then takes Ben from 161 to 40.
        X01Play.longPress("26")
        ComposeScreen.type("Shortcut score", "121")
        ComposeScreen.click("Save")
        tap("121")
        assertEquals("101 Legs 0 - 0 40", board())
        // Anna stands on 101, which one dart cannot finish but two can, so only the 2-dart
        // checkout button is on.
        assertFalse(enabled("1-Dart Out"))
        assertTrue(enabled("2-Dart Out"))
        // An empty OK is a scoreless visit for Anna; Ben then types 4, and 41 would exceed his 40,
        // so the 1 key is off.
        tap("OK")
        tap("4")
        assertFalse(enabled("1"))
        // Scoring exactly 40 checks out and asks for the dart count; Ben's leg took 3 + 3 + 2 = 8
        // darts, his best leg.
        tap("0", "OK")
        assertTrue(has("How many darts did the checkout take?"))
        tap("2 Darts")
        assertEquals("301 Legs 0 - 1 301", board())
        assertTrue(stats(1).endsWith("Best 8"))
    }

    @Test
    fun thePerDartKeypadScoresDartByDart() {
        startMatch()
        // The mode pill switches to per-dart entry, where the remaining score drops with each dart
        // before the visit is sent: 501 - 60 = 441.
        tap("Mode: Turn Score", "Treble", "20")
        assertTrue("T20" in ComposeScreen.texts())
        assertEquals("441 Legs 0 - 0 501", board())
        // DEL removes the 19 just entered, so the keypad asks for dart 2 again.
        tap("19", "DEL")
        assertTrue("Dart 2" in ComposeScreen.texts())
        // 60 + 17 + a miss make 77; the third dart ends Anna's visit, 501 - 77 = 424.
        tap("17", "Miss")
        assertEquals("424 Legs 0 - 0 501", board())
        // Ben's double bull is 50; Submit sends his one-dart visit, leaving 451.
        tap("Double", "Bull")
        assertTrue("D25" in ComposeScreen.texts())
        tap("Submit")
        assertEquals("424 Legs 0 - 0 451", board())
    }

    @Test
    fun doubleInBustAndDoubleOutDecideTheLeg() {
        startMatch("301", "Double In")
        // Under Double In the single 20 scores nothing; D20 opens the scoring, so 40 + 60 = 100
        // leaves 201.
        tap("Mode: Turn Score", "20", "Double", "20", "Treble", "20")
        assertEquals("201 Legs 0 - 0 301", board())
        // Ben never hits a double, so his three 20s leave him on 301.
        tap("20", "20", "20")
        assertEquals("201 Legs 0 - 0 301", board())
        // Anna's three T20s leave 21; Submit passes Ben's visit without darts; then 1 and a single
        // 20 reach zero off a non-double, which busts back to 21.
        tap("Treble", "20", "Treble", "20", "Treble", "20", "Submit", "1", "20")
        assertTrue(has("NO SCORE — BUST!"))
        assertEquals("21 Legs 0 - 0 301", board())
        // 1 leaves 20 and D10 finishes, so Anna takes the leg and Ben starts the next one.
        tap("Submit", "1", "Double", "10")
        assertEquals("301 Legs 1 - 0 301", board())
        assertEquals("Ben", starter())
    }

    @Test
    fun after51DartsEachABullOutDecidesTheLegAndUndoReopensIt() {
        startMatch()
        // Each empty OK is a three-dart visit, so 34 visits are 102 darts, 51 per player, which
        // brings up the tie-break.
        repeat(34) { tap("OK") }
        assertTrue(has("51-dart tie-break Bull-Out") && has("Anna throws"))
        tap("Ben wins leg")
        assertEquals("501 Legs 0 - 1 501", board())
        tap("Undo")
        assertTrue(has("51-dart tie-break Bull-Out"))
        // Anna's 50 beats Ben's 25, so she takes the leg.
        tap("Bull (50)", "25")
        assertEquals("501 Legs 1 - 0 501", board())
        assertEquals("Ben", starter())
    }

    @Test
    fun theMatchWonDialogUndoesRestartsOrGoesHome() {
        startMatch("301", "First to", "1 Leg")
        // 180 leaves Anna 121, too much for two darts, and Ben's empty OK hands her the finish.
        tap("180", "OK")
        assertFalse(enabled("2-Dart Out"))
        tap("3-Dart Out")
        assertTrue(has("Anna wins the match!") && has("Legs 1 : 0"))
        // Undo restores the position before the checkout visit.
        tap("Undo Last Visit")
        assertFalse(has("wins the match"))
        assertEquals("121 Legs 0 - 0 301", board())
        tap("3-Dart Out", "Restart Match")
        assertFalse(has("wins the match"))
        assertEquals("301 Legs 0 - 0 301", board())
        tap("180", "OK", "3-Dart Out", "Close & Return Home")
        assertTrue(has("No active match"))
    }
}
