/*
 * Robolectric tests of LeagueClient against a LeagueStandInServer that serves the DATA JSON from a
 * temporary file. They cover syncing the open matches, claiming a match on a coupled board, a
 * refused claim, and reporting visits and the result. Each test starts its own server and sets its
 * base URL as a system property before initialize. Results arrive asynchronously, so every check
 * polls through await, which also runs the main looper.
 */
package de.eldatro.league

import android.os.Looper
import de.eldatro.domain.league.ActiveLeagueMatch
import de.eldatro.domain.league.LeagueSyncState
import de.eldatro.domain.x01.InMode
import de.eldatro.domain.x01.MatchFormatMode
import de.eldatro.domain.x01.OutMode
import de.eldatro.domain.x01.X01Config
import de.eldatro.domain.x01.X01Engine
import de.eldatro.stubs.league.LeagueStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class LeagueClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: LeagueStandInServer

    @Before
    fun setUp() {
        // Each test gets a fresh copy of DATA, so claims and reports from one test never reach the
        // next.
        server = LeagueStandInServer(tmp.newFile("league.json").apply { writeText(DATA) }).start()
        System.setProperty(LeagueClient.BASE_URL_PROPERTY, server.baseUrl)
        LeagueClient.initialize(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Clearing the property keeps later tests from reaching this stopped server.
        server.stop()
        System.clearProperty(LeagueClient.BASE_URL_PROPERTY)
    }

    @Test
    fun syncListsOpenMatchesOfTheRunningTournament() {
        // Only t1 is active. m3 is completed and m4 belongs to the completed t0, so the open
        // matches are m1 and m2.
        val state = sync()
        assertEquals("t1", state.activeTournament?.id)
        assertEquals(setOf("m1", "m2"), state.openMatches.map { it.id }.toSet())
    }

    @Test
    fun claimOnTheCoupledBoardStartsTheLeagueFormat() {
        val match = sync().openMatches.first { it.id == "m1" }
        // Couples board 2. The claim below then carries this board into the active match and onto
        // the server.
        LeagueClient.selectBoard(2)
        var started: Pair<X01Config, ActiveLeagueMatch>? = null
        // With the first flag true and the second false, the config ends with true and null. The
        // callback runs later, so it only records its arguments.
        LeagueClient.claimAndStartMatch(match, true, false) { config, active -> started = config to active }
        // claimingMatchId is set as soon as the claim starts and returns to null once the match
        // has started.
        assertEquals("m1", LeagueClient.claimingMatchId.value)

        val (config, active) = await { started }
        // 301_double_out and group_best_of 3 become a 301 straight-in, double-out, best-of-3 match
        // between the named players.
        assertEquals(X01Config(301, InMode.Straight, OutMode.Double, MatchFormatMode.BestOf, 3, 1, "Anna", "Ben", true, null), config)
        assertEquals(ActiveLeagueMatch("m1", "t1", "Winter League", 2, "p1", "p2", "Anna", "Ben"), active)
        assertEquals(null, LeagueClient.claimingMatchId.value)
        val claimed = sync().openMatches.first { it.id == "m1" }
        assertEquals(2, claimed.boardNumber)
        assertTrue(claimed.isLive)

        // The coupled board survives a fresh initialize.
        LeagueClient.initialize(RuntimeEnvironment.getApplication())
        assertEquals(2, LeagueClient.boardNumber.value)
    }

    @Test
    fun claimOfAMatchAnotherTabletHoldsIsRefusedWithItsReason() {
        val match = sync().openMatches.first { it.id == "m2" }
        var started = false
        // m2 is locked by other-tablet, so the claim fails with the server's reason. The callback
        // never runs, and the lock stays.
        LeagueClient.claimAndStartMatch(match, false, true) { _, _ -> started = true }

        val error = await { LeagueClient.actionError.value }
        assertTrue(error, error.contains("claimed by another tablet"))
        assertFalse(started)
        assertEquals("other-tablet", sync().openMatches.first { it.id == "m2" }.lockedBy)
    }

    @Test
    fun reportedTurnsAndTheFinishChangeTheNextSync() {
        val match = sync().openMatches.first { it.id == "m1" }
        var started: Pair<X01Config, ActiveLeagueMatch>? = null
        LeagueClient.claimAndStartMatch(match, false, true) { config, active -> started = config to active }
        val (config, active) = await { started }

        var state = X01Engine.createNewMatch(config)
        // Anna goes to 301 - 60 = 241 and Ben to 301 - 45 = 256. Each turn is reported right after
        // it is booked.
        state = X01Engine.submitTurnScore(state, 60)
        LeagueClient.reportTurn(active, state, state.allThrows.last())
        state = X01Engine.submitTurnScore(state, 45)
        LeagueClient.reportTurn(active, state, state.allThrows.last())
        // Reports go out in the background, so the sync repeats until both remainders show.
        await { sync().openMatches.first { it.id == "m1" }.takeIf { it.remA == 241 && it.remB == 256 } }

        // After the finish is reported with 2 and 1, m1 must drop out of the open matches.
        LeagueClient.reportMatchFinished("m1", 2, 1)
        await { sync().takeIf { loaded -> loaded.openMatches.none { it.id == "m1" } } }
    }

    /** Loads a fresh snapshot through LeagueClient. */
    private fun sync(): LeagueSyncState.Loaded {
        LeagueClient.refreshState(true)
        return await {
            // An Error fails the test at once. Any state other than Loaded counts as still loading
            // and keeps await polling.
            when (val s = LeagueClient.syncState.value) {
                is LeagueSyncState.Error -> throw AssertionError(s.message)
                else -> s as? LeagueSyncState.Loaded
            }
        }
    }

    private fun <T : Any> await(value: () -> T?): T {
        // Polls for up to ten seconds. Idling the main looper delivers posted results, and the
        // short sleep gives background work time to run.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    private companion object {
        /**
         * m1 is planned, m2 is in progress on board 3 and locked by other-tablet, and m3 is
         * completed. Players p1 to p4 supply the names that the config and the active match carry.
         */
        const val DATA = """
{
  "players": [{"id": "p1", "name": "Anna"}, {"id": "p2", "name": "Ben"}, {"id": "p3", "name": "Cleo"}, {"id": "p4", "name": "Dirk"}],
  "tournaments": [
    {"id": "t0", "name": "Autumn Cup", "status": "completed"},
    {"id": "t1", "name": "Winter League", "status": "active", "mode": "301_double_out", "group_best_of": 3}
  ],
  "entries": [],
  "matches": [
    {"id": "m1", "tournament_id": "t1", "player_a": "p1", "player_b": "p2", "stage": "group", "grp": 1, "status": "planned"},
    {"id": "m2", "tournament_id": "t1", "player_a": "p3", "player_b": "p4", "stage": "group", "grp": 1, "status": "in_progress", "board_number": 3, "locked_by": "other-tablet"},
    {"id": "m3", "tournament_id": "t1", "player_a": "p1", "player_b": "p3", "stage": "group", "status": "completed", "winner": "p1", "legs_a": 2, "legs_b": 0},
    {"id": "m4", "tournament_id": "t0", "player_a": "p2", "player_b": "p4", "stage": "final", "status": "planned"}
  ]
}"""
    }
}
