/*
 * Plays X01 matches on screen through the X01Play helpers. It compares board() and stats(n)
 * against fixed strings, in which the right-hand score belongs to Ben once he starts, such as "501
 * Legs 0 - 0 441" after his 60. It covers undo, editing a visit, correcting legs, swapping the
 * starter, the bull-out dialog and the camera arena, stats, checkout hints and callouts.
 * X01Play.close runs after each test.
 */
package de.eldatro.ui.x01

import de.eldatro.testing.ComposeScreen
import de.eldatro.testing.ComposeScreen.has
import de.eldatro.ui.x01.X01Play.board
import de.eldatro.ui.x01.X01Play.startMatch
import de.eldatro.ui.x01.X01Play.stats
import de.eldatro.ui.x01.X01Play.tap
import de.eldatro.ui.x01.X01Play.visit
import de.eldatro.vision.VisionSession
import de.eldatro.vision.VisionSourceMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** X01 jobs 6-8 of issue 7 on the screen: corrections, the bull-out, stats and checkouts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class X01CorrectionsScreenTest {
    @After
    fun closeApp() = X01Play.close()

    @Test
    fun undoEditVisitCorrectLegsAndSwapTheStarter() {
        startMatch()
        ComposeScreen.click("Swap start player")
        tap("6")
        assertTrue(has("Score: 6"))
        tap("Undo")
        assertTrue(has("Score: –"))
        visit(60)
        assertEquals("501 Legs 0 - 0 441", board())
        tap("Undo")
        assertEquals("501 Legs 0 - 0 501", board())
        visit(60)
        tap("100")
        assertEquals("401 Legs 0 - 0 441", board())
        // Clicking the 60 in the visit history opens the edit dialog for that visit.
        ComposeScreen.click("60")
        assertTrue(has("Edit visit of Ben"))
        ComposeScreen.type("Score", "100")
        ComposeScreen.click("Save")
        assertEquals("401 Legs 0 - 0 401", board())
        ComposeScreen.click("Legs")
        ComposeScreen.click("Increase Ben legs")
        ComposeScreen.click("Save")
        assertEquals("401 Legs 0 - 1 401", board())
    }

    @Test
    fun theBullOutDialogSwapsUndoesAndBreaksTies() {
        startMatch("Bull-out before match")
        assertTrue(has("Bull-Out for first throw") && has("Anna throws"))
        tap("Swap first thrower", "25")
        assertTrue(has("Ben: 25") && has("Anna throws"))
        tap("Undo")
        assertTrue(has("Ben: –") && has("Ben throws"))
        tap("25", "25")
        assertTrue(has("Round 2") && has("Anna throws"))
        tap("Outside", "Outside", "Tie-break round")
        assertTrue(has("Round 3") && has("Ben throws"))
        tap("Bull (50)", "25")
        assertFalse(has("Bull-Out for first throw"))
        visit(60)
        assertEquals("501 Legs 0 - 0 441", board())
    }

    @Test
    fun withCamerasOnTheBullOutArenaDecidesWhoStarts() {
        // Selecting the link source makes the bull-out appear as the camera arena.
        val app = X01Play.launch()
        try {
            ComposeScreen.click("Vision Setup")
            ComposeScreen.click("Obveno Link")
            ComposeScreen.click("Close")
            X01Play.start("Bull-out before match")
            assertTrue(has("BULL-OUT FOR FIRST THROW") && has("Order: 1. Anna → 2. Ben"))
            tap("Swap Starter")
            assertTrue(has("Order: 1. Ben → 2. Anna"))
            tap("50")
            // tapFirst because "25" appears more than once.
            X01Play.tapFirst("25")
            assertTrue(has("Ben wins Bull-Out!"))
            tap("🏆 BEN Starts!")
            assertFalse(has("BULL-OUT FOR FIRST THROW"))
            ComposeScreen.click("Match Settings")
            tap("Turn Score")
            ComposeScreen.click("Close sheet")
            visit(60)
            assertEquals("501 Legs 0 - 0 441", board())
        } finally {
            // The source is set back to Off in finally because the VisionSession singleton
            // outlives this activity.
            VisionSession.getInstance(app.get()).selectSourceMode(VisionSourceMode.Off)
            ComposeScreen.idle(300)
        }
    }

    @Test
    fun statsCheckoutsCalloutsAndTheChalkboardFollowTheVisits() {
        startMatch()
        tap("180")
        assertTrue(has("180 • MAXIMUM!"))
        // windowed(2) requires "180" to be directly followed by "321" in on-screen text order.
        assertTrue(listOf("180", "321") in ComposeScreen.texts().windowed(2))
        assertEquals("100+ 0 140+ 0 180 1 Match Ø 180.00 Leg Ø 180.00 Best -", stats(0))
        // Waits long enough for the callout to expire.
        ComposeScreen.idle(2500)
        assertFalse(has("180 • MAXIMUM!"))
        tap("OK")
        visit(151)
        assertTrue("T20 T20 D25" in ComposeScreen.texts())
        assertEquals("100+ 0 140+ 1 180 1 Match Ø 165.50 Leg Ø 165.50 Best -", stats(0))
        assertEquals("100+ 0 140+ 0 180 0 Match Ø 0.00 Leg Ø 0.00 Best -", stats(1))
        tap("OK", "Mode: Turn Score", "Treble", "20")
        assertEquals("110 Legs 0 - 0 501", board())
        assertTrue(ComposeScreen.texts().any { it.startsWith("T20 D25") })
    }
}
