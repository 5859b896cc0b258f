/*
 * UI tests of league play in a Robolectric landscape tablet configuration. The app is launched
 * from the launcher, driven through ComposeScreen by the texts on screen, and checked against a
 * LeagueStandInServer on loopback that serves stubs/league-server/league-data.json. setUp starts
 * the server, points LeagueClient at it through a system property and paces frames. tearDown
 * closes every launched activity before stopping the server and resetting MainActivity's flags.
 * Server state is read by GET /api/state and changed by POST with an X-Device-Id header, as
 * another tablet would.
 */
package de.eldatro.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import de.eldatro.MainActivity
import de.eldatro.domain.league.ActiveLeagueMatch
import de.eldatro.domain.x01.InMode
import de.eldatro.domain.x01.MatchFormatMode
import de.eldatro.domain.x01.OutMode
import de.eldatro.domain.x01.X01Config
import de.eldatro.league.LeagueClient
import de.eldatro.stubs.league.LeagueStandInServer
import de.eldatro.testing.AppUnderTest
import de.eldatro.testing.ComposeScreen
import de.eldatro.ui.x01.X01ViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** League play from the home screen's Tournaments page against the league stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class LeaguePlayTest {
    /**
     * The path is resolved against the working directory of the test run.
     */
    private val data = File("stubs/league-server/league-data.json")
    private lateinit var server: LeagueStandInServer
    /**
     * Every launched activity is recorded here so tearDown can close it even when a test fails
     * midway.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        server = LeagueStandInServer(data).start()
        System.setProperty(LeagueClient.BASE_URL_PROPERTY, server.baseUrl)
        // The pill's menu asks for a frame every frame.
        AppUnderTest.paceFrames()
    }

    @After
    fun tearDown() {
        // Activities close while the server still runs. The flags are reset afterwards for the
        // next test in the same process.
        AppUnderTest.close(launched)
        server.stop()
        System.clearProperty(LeagueClient.BASE_URL_PROPERTY)
        AppUnderTest.resetFlags()
    }

    @Test
    fun tournamentsPageListsPollsAndCouplesTheBoard() {
        val first = launch()
        ComposeScreen.click("Tournaments")
        // Waits rather than asserting, because the page loads the league in the background.
        waitFor("Winter League • 2 open matches", 3000)
        assertTrue(ComposeScreen.has("Anna vs Ben"))
        assertTrue(ComposeScreen.has("Group A • Best of 3 • Unassigned"))

        // Another tablet claims Anna vs Ben; the page shows it after its next poll.
        post("/api/matches/m1/claim", """{"board_number":5}""", "another-tablet")
        // Board 5 and the 0:0 score can only come from the other device's claim on the server.
        waitFor("Group A • Best of 3 • Board 5 (0:0)", 7000)

        // A sync error shows its message; retry loads again once the server answers.
        val port = URL(server.baseUrl).port
        server.stop()
        ComposeScreen.click("Refresh Tournament State")
        // With the server down, a refresh shows the connection error.
        waitFor("Failed to connect", 3000)
        server = LeagueStandInServer(data, port).start()
        ComposeScreen.click("Refresh Tournament State")
        waitFor("Winter League • 2 open matches", 3000)

        // Coupling board 2 shows the board with the device's short tag. Choosing board 4 replaces
        // it.
        ComposeScreen.click("Board 2")
        assertTrue(ComposeScreen.has("Coupled: Board 2"))
        assertTrue(ComposeScreen.has("Board 2 • #${LeagueClient.shortTag}"))
        ComposeScreen.click("Select Board")
        ComposeScreen.click("Board 4")
        assertTrue(ComposeScreen.has("Coupled: Board 4"))
        assertTrue(ComposeScreen.has("Tungsten Club Live • Board 4"))

        // After the activity is destroyed and launched again, board 4 is still the coupled board.
        first.pause().stop().destroy()
        launch()
        assertTrue(ComposeScreen.has("Board 4 • #${LeagueClient.shortTag}"))
    }

    @Test
    fun startingAMatchClaimsItAndOpensTheLeagueFormat() {
        val activity = launch().get()
        ComposeScreen.click("Tournaments")
        waitFor("Cleo vs Dirk", 3000)
        ComposeScreen.click("Start (Board 3)")
        // Cleo vs Dirk is held by another tablet, so starting it shows the refusal instead of
        // opening a match.
        waitFor("claimed by another tablet", 3000)

        ComposeScreen.click("Bull-out before match")
        // With bull-out turned on, the config ends with true and a round limit of 17, and the
        // claim puts board 1 on the server.
        ComposeScreen.click("Start (Board 1)")
        waitFor("Anna", 3000)
        // The activity's X01ViewModel holds the match that the game screen shows.
        val viewModel = ViewModelProvider(activity)[X01ViewModel::class.java]
        assertEquals(
            X01Config(301, InMode.Straight, OutMode.Double, MatchFormatMode.BestOf, 3, 1, "Anna", "Ben", true, 17),
            viewModel.matchState.config
        )
        assertEquals(ActiveLeagueMatch("m1", "t1", "Winter League", 1, "p1", "p2", "Anna", "Ben"), viewModel.activeLeagueMatch)
        val m1 = match(state(), "m1")
        assertEquals("1", m1["board_number"]!!.jsonPrimitive.content)
        assertEquals("in_progress", m1["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun visitsAndTheResultAreReportedToTheLeague() {
        launch()
        ComposeScreen.click("Tournaments")
        waitFor("Anna vs Ben", 3000)
        ComposeScreen.click("Start (Board 1)")
        waitFor("Anna", 3000)
        // Without the "Mode: " text the keypad is not taking whole-visit scores, so Turn Score is
        // chosen in the settings first.
        if (!ComposeScreen.has("Mode: ")) {
            ComposeScreen.click("Match Settings")
            key("Turn Score")
            ComposeScreen.click("Close sheet")
        }
        // Anna's 180 leaves 121. After OK, Ben's visit leaves him at 301, which the live state
        // must show.
        key("180")
        key("OK")
        awaitState { live(it)?.get("rem_b")?.jsonPrimitive?.content == "301" }
        assertEquals("121", live(state())!!["rem_a"]!!.jsonPrimitive.content)
        // 3-Dart Out takes Anna's 121 and wins leg 1. OK then books Ben's visit, leaving 301, and
        // Anna's next 180 leaves 121 in leg 2.
        key("3-Dart Out")
        key("OK")
        key("180")
        awaitState { live(it)?.get("rem_a")?.jsonPrimitive?.content == "121" }
        // The live state shows leg 2, one leg for Anna, and Ben still at 301.
        assertEquals(listOf("2", "1", "301"), listOf("leg_number", "legs_a", "rem_b").map { live(state())!![it]!!.jsonPrimitive.content })
        key("OK")
        // Ben's visit, then Anna takes out 121 again. A 2-0 lead in a best of 3 ends the match.
        key("3-Dart Out")
        assertTrue(ComposeScreen.has("Anna wins the match!"))
        // The result is reported in the background, so the server state is polled until m1 is
        // completed.
        awaitState { match(it, "m1")["status"]!!.jsonPrimitive.content == "completed" }
        val m1 = match(state(), "m1")
        assertEquals(listOf("2", "0", "p1"), listOf("legs_a", "legs_b", "winner").map { m1[it]!!.jsonPrimitive.content })

        ComposeScreen.click("Close & Return Home")
        ComposeScreen.click("Tournaments")
        // With m1 completed, only one match stays open.
        waitFor("Winter League • 1 open match", 3000)
    }

    /**
     * Returns m1's entry under live_matches, or null while there is none.
     */
    private fun live(state: JsonObject) = state["live_matches"]?.jsonObject?.get("m1")?.jsonObject

    private fun match(state: JsonObject, id: String) =
        state["matches"]!!.jsonArray.map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.content == id }

    /** Taps the key or button whose only text is [text]. */
    private fun key(text: String) {
        // Only a node whose whole text is exactly the given text counts, so a key is not confused
        // with a label that merely contains it. The last match wins, because the top window comes
        // last.
        val node = ComposeScreen.nodes().lastOrNull {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } == listOf(text)
        } ?: error("No key '$text' in ${ComposeScreen.texts()}")
        node.config[SemanticsActions.OnClick].action!!()
        // The 300 ms lets the booking and its recomposition settle before the next key.
        ComposeScreen.idle(300)
    }

    private fun launch() = AppUnderTest.launch(launched)

    /**
     * Checks after every 100 ms of idled UI time. On timeout the failure lists what is on screen.
     */
    private fun waitFor(text: String, millis: Long) {
        var left = millis
        while (!ComposeScreen.has(text)) {
            check(left > 0) { "No '$text' in ${ComposeScreen.texts()}" }
            ComposeScreen.idle(100)
            left -= 100
        }
    }

    private fun state(): JsonObject = Json.parseToJsonElement(URL("${server.baseUrl}/api/state").readText()).jsonObject

    /**
     * Reads the server state over HTTP for up to five seconds, idling the UI between reads so the
     * app's background reports can go out.
     */
    private fun awaitState(condition: (JsonObject) -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition(state())) {
            check(System.currentTimeMillis() < deadline) { "league state: ${state()}" }
            ComposeScreen.idle(100)
        }
    }

    private fun post(path: String, body: String, device: String) {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("X-Device-Id", device)
        connection.outputStream.use { it.write(body.encodeToByteArray()) }
        // Any status other than 200 fails the test, so a refused claim cannot pass unnoticed.
        assertEquals(200, connection.responseCode)
    }
}
