/*
 * Feeds one JSON state snapshot to LeagueStateMapper and checks which matches count as open, in
 * what order they come, how a board filter narrows them, and how player names and the tournament
 * mode are resolved.
 */
package de.eldatro.domain.league

import de.eldatro.domain.x01.OutMode
import org.junit.Assert.assertEquals
import org.junit.Test

class LeagueStateMapperTest {
    /**
     * Builds one match object; extra is pasted raw before the closing brace, so it must begin with
     * a comma.
     */
    private fun match(id: String, extra: String = "", tournament: String = "t1", b: String = "p2") =
        """{"id":"$id","tournament_id":"$tournament","player_a":"p1","player_b":"$b"$extra}"""

    @Test
    fun `only open matches of the active tournament are listed, assigned and live ones first`() {
        val matches = listOf(
            match("open", ""","status":"planned""""),
            match("live", ""","status":"in_progress","legs_a":1,"legs_b":0"""),
            match("board", ""","board_number":2"""),
            match("done", ""","status":"completed""""),
            match("won", ""","winner":"p1""""),
            match("scored", ""","legs_a":2,"legs_b":1"""),
            match("bye", b = "BYE"),
            match("other", tournament = "old"),
        ).joinToString(",")
        val json = """{"players":[{"id":"p1","name":"Ann"},{"id":"p2","name":"Bob"}],
            "tournaments":[{"id":"old","status":"completed"},{"id":"t1","name":"Cup","status":"active","mode":"301_master_out"}],
            "matches":[$matches]}"""
        val loaded = LeagueStateMapper.parseStateSnapshot(json, nowMs = 7L)
        // Of the eight matches, only board (it has a board number), live (in progress) and open
        // (planned) remain, in that order. Completed, won and scored (legs 2 to 1) matches are
        // dropped, as are the one against BYE and the one from the completed tournament.
        assertEquals(listOf("board", "live", "open"), loaded.openMatches.map { it.id })
        assertEquals(listOf("board"), loaded.matchesForBoard(2).map { it.id })
        val open = loaded.openMatches.last()
        // Names come from the players list by matching player_a and player_b against the player
        // ids.
        assertEquals("Ann" to "Bob", open.playerAName to open.playerBName)
        // The active tournament's mode 301_master_out gives base score 301 with master out.
        assertEquals(301 to OutMode.Master, open.baseScore to open.outMode)
    }
}
