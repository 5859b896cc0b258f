/*
 * Turns a league server's JSON snapshot into a `LeagueSyncState.Loaded` and builds the small JSON
 * bodies the tablet sends back. `parseStateSnapshot` first collects player names, then tournament
 * summaries. It picks one active tournament and keeps only its open, non-bye matches, merging
 * per-match live data keyed by match id and sorting the result. The resolve helpers derive start
 * score, out mode and legs from the tournament's mode string and the match phase; `toX01Config`
 * and `toActiveLeagueMatch` turn a chosen match into game setup and tracking data.
 * `buildTurnReportPayload` and the encode functions go the other way, from a committed turn or
 * board action to JSON, and the only shared state is the immutable `Json` parser.
 */
package de.eldatro.domain.league

import de.eldatro.domain.x01.InMode
import de.eldatro.domain.x01.MatchFormatMode
import de.eldatro.domain.x01.OutMode
import de.eldatro.domain.x01.TurnThrow
import de.eldatro.domain.x01.X01Config
import de.eldatro.domain.x01.X01MatchState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object LeagueStateMapper {
    /**
     * Lenient parsing lets `parseToJsonElement` accept input that is not strictly valid JSON, such
     * as unquoted strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Throws if the text is not JSON or its root is not an object, since `jsonObject` fails on
     * other elements; `nowMs` is passed through unchanged as `lastUpdatedMs`.
     */
    fun parseStateSnapshot(rawJson: String, nowMs: Long = 0L): LeagueSyncState.Loaded {
        val root = json.parseToJsonElement(rawJson).jsonObject

        // Insertion-ordered, and filled from `players` before `entries`, so a name from the
        // players array always wins over one from entries.
        val playersById = linkedMapOf<String, String>()
        root["players"]?.jsonArrayOrNull()?.forEach { playerElem ->
            val obj = playerElem.jsonObjectOrNull() ?: return@forEach
            val id = obj.stringOrNull("id") ?: return@forEach
            val name = obj.stringOrNull("name") ?: return@forEach
            if (id.isNotBlank() && name.isNotBlank()) {
                playersById[id] = name
            }
        }
        // Entries only fill gaps for ids the players array did not name; blank ids or names are
        // skipped in both passes.
        root["entries"]?.jsonArrayOrNull()?.forEach { entryElem ->
            val obj = entryElem.jsonObjectOrNull() ?: return@forEach
            val playerId = obj.stringOrNull("player_id") ?: return@forEach
            val playerName = obj.stringOrNull("player_name") ?: return@forEach
            if (playerId.isNotBlank() && playerName.isNotBlank() && !playersById.containsKey(playerId)) {
                playersById[playerId] = playerName
            }
        }

        val tournaments = root["tournaments"]
            ?.jsonArrayOrNull()
            ?.mapNotNull { it.jsonObjectOrNull()?.toTournamentSummary() }
            .orEmpty()

        // Prefers the first tournament whose lowercased status is a running state; failing that,
        // the first that is not completed or finished, e.g. "planned". With neither, the result
        // has no tournament and no matches but still carries the player map.
        val activeTournament = tournaments.firstOrNull { t ->
            t.status.lowercase() in setOf("active", "group", "ko", "in_progress")
        } ?: tournaments.firstOrNull { t -> t.status.lowercase() !in setOf("completed", "finished") }
        ?: return LeagueSyncState.Loaded(null, emptyList(), playersById, nowMs)

        val liveMatchesRoot = root["live_matches"]?.jsonObjectOrNull()
        val allMatches = root["matches"]?.jsonArrayOrNull().orEmpty()

        // Rows accept snake_case or camelCase keys. After mapping, matches sort with
        // board-assigned ones first, then live ones, then non-group before group (false sorts
        // before true), then by group index, round and player A name.
        val openMatches = allMatches.mapNotNull { matchElem ->
            val row = matchElem.jsonObjectOrNull() ?: return@mapNotNull null
            val tournamentId = row.stringOrNull("tournament_id")
                ?: row.stringOrNull("tournamentId")
                ?: return@mapNotNull null
            if (tournamentId != activeTournament.id) return@mapNotNull null
            if (!row.isMatchOpen()) return@mapNotNull null

            val matchId = row.stringOrNull("id") ?: return@mapNotNull null
            val playerAId = row.stringOrNull("player_a") ?: row.stringOrNull("playerA") ?: return@mapNotNull null
            val playerBId = row.stringOrNull("player_b") ?: row.stringOrNull("playerB") ?: return@mapNotNull null
            if (playerAId.isBlank() || playerBId.isBlank()) return@mapNotNull null
            // Bye placeholders are dropped case-insensitively, so "bye" or "Bye" in either slot
            // removes the match.
            if (playerAId.equals("BYE", true) || playerBId.equals("BYE", true)) return@mapNotNull null

            // Name falls back from the row's own name, to the players map, to the raw id itself.
            val playerAName = row.stringOrNull("player_a_name")?.takeIf { it.isNotBlank() } ?: playersById[playerAId] ?: playerAId
            val playerBName = row.stringOrNull("player_b_name")?.takeIf { it.isNotBlank() } ?: playersById[playerBId] ?: playerBId

            val phaseRaw = row.stringOrNull("stage")
                ?: row.stringOrNull("phase")
                ?: "group"

            // A live entry overrides the row's leg counts; remaining scores come only from live
            // data, otherwise both start at the mode's base score.
            val live = liveMatchesRoot?.get(matchId)?.jsonObjectOrNull()
            val legsA = live?.intOrNull("legs_a") ?: row.intOrNull("legs_a") ?: 0
            val legsB = live?.intOrNull("legs_b") ?: row.intOrNull("legs_b") ?: 0
            val baseScore = resolveBaseScore(activeTournament.mode)
            val remA = live?.intOrNull("rem_a") ?: baseScore
            val remB = live?.intOrNull("rem_b") ?: baseScore
            // Without a live leg number the current leg is one past the legs played, e.g. legs 2
            // and 1 give leg 4.
            val currentLeg = live?.intOrNull("leg_number") ?: (legsA + legsB + 1)

            LeagueMatchSummary(
                id = matchId,
                tournamentId = activeTournament.id,
                tournamentName = activeTournament.name,
                playerAId = playerAId,
                playerBId = playerBId,
                playerAName = playerAName,
                playerBName = playerBName,
                phase = normalizePhase(phaseRaw),
                stageRaw = phaseRaw,
                groupIndex = (row.intOrNull("grp")
                    ?: row.intOrNull("group_index")
                    ?: row.intOrNull("groupIndex"))?.takeIf { it > 0 },
                roundNum = row.intOrNull("round_num")
                    ?: row.intOrNull("roundNum"),
                boardNumber = (live?.intOrNull("board_number")
                    ?: row.intOrNull("board_number")
                    ?: row.intOrNull("boardNumber"))?.takeIf { it in 1..6 },
                lockedBy = row.stringOrNull("locked_by")?.takeIf { it.isNotBlank() },
                status = row.stringOrNull("status") ?: "planned",
                bestOfLegs = resolveBestOfLegs(activeTournament, phaseRaw),
                baseScore = baseScore,
                outMode = resolveOutMode(activeTournament.mode),
                legsA = legsA,
                legsB = legsB,
                remA = remA,
                remB = remB,
                legNumber = currentLeg,
                isLive = live != null || row.stringOrNull("status")?.equals("in_progress", true) ?: false
            )
        }.sortedWith(
            compareByDescending<LeagueMatchSummary> { it.boardNumber != null }
                .thenByDescending { it.isLive }
                .thenBy { it.phase == "group" }
                .thenBy { it.groupIndex ?: 0 }
                .thenBy { it.roundNum ?: 0 }
                .thenBy { it.playerAName }
        )

        return LeagueSyncState.Loaded(
            activeTournament = activeTournament,
            openMatches = openMatches,
            players = playersById,
            lastUpdatedMs = nowMs
        )
    }

    /**
     * Returns null only when the id is missing. Non-positive best-of values fall back: group and
     * KO use `bestOf`, final uses `koBestOf`, e.g. `best_of` 3 with `ko_best_of` 0 and no final
     * value gives KO 3 and final 3.
     */
    private fun JsonObject.toTournamentSummary(): LeagueTournamentSummary? {
        val id = stringOrNull("id") ?: return null
        val name = stringOrNull("name") ?: "SVS Darts Tournament"
        val date = stringOrNull("date") ?: ""
        val status = stringOrNull("status") ?: "planned"

        val groups = (intOrNull("groups_count") ?: intOrNull("groupsCount") ?: 1).coerceAtLeast(1)
        val bestOf = (intOrNull("best_of") ?: intOrNull("bestOf") ?: 5).let { if (it <= 0) 5 else it }
        val groupBestOf = (intOrNull("group_best_of") ?: intOrNull("groupBestOf") ?: bestOf).let { if (it <= 0) bestOf else it }
        val koBestOf = (intOrNull("ko_best_of") ?: intOrNull("koBestOf") ?: bestOf).let { if (it <= 0) bestOf else it }
        val finalBestOf = (intOrNull("final_best_of") ?: intOrNull("finalBestOf") ?: koBestOf).let { if (it <= 0) koBestOf else it }

        val mode = stringOrNull("mode") ?: "501_double_out"
        val withFinals = booleanOrNull("with_finals") ?: booleanOrNull("withFinals") ?: false
        // When no finals mode is sent, it is derived from `withFinals`: "ko" if true, "none"
        // otherwise.
        val finalsMode = stringOrNull("finals_mode")
            ?: stringOrNull("finalsMode")
            ?: if (withFinals) "ko" else "none"

        return LeagueTournamentSummary(
            id = id,
            name = name,
            date = date,
            status = status,
            groupsCount = groups,
            bestOf = bestOf,
            groupBestOf = groupBestOf,
            koBestOf = koBestOf,
            finalBestOf = finalBestOf,
            mode = mode,
            withFinals = withFinals,
            finalsMode = finalsMode
        )
    }

    /**
     * Checks run in order: bye flag, finished status, non-blank winner, then leg counts. Both leg
     * counts being present, even 0 and 0, closes the match unless its status is in_progress; a row
     * with neither or only one count stays open.
     */
    private fun JsonObject.isMatchOpen(): Boolean {
        val isBye = booleanOrNull("is_bye") ?: booleanOrNull("isBye") ?: false
        if (isBye) return false

        val status = stringOrNull("status")?.lowercase().orEmpty()
        if (status == "completed" || status == "finished") return false

        val winner = stringOrNull("winner")
        if (!winner.isNullOrBlank()) return false

        val legsA = intOrNull("legs_a")
        val legsB = intOrNull("legs_b")
        if (legsA != null && legsB != null) {
            // In-progress matches stay open even when leg counts are already reported.
            if (status == "in_progress") return true
            return false
        }

        return true
    }

    /**
     * Only exact "final" maps to "final"; e.g. "SF1" gives "sf", "grp_a" gives "group", while
     * "final_1" comes back as "final_1" and so gets the KO best-of in `resolveBestOfLegs`.
     */
    fun normalizePhase(stageRaw: String): String {
        val s = stageRaw.trim().lowercase()
        return when {
            s == "group" || s.startsWith("grp") -> "group"
            s == "final" -> "final"
            s.startsWith("sf") || s == "semi" || s == "semifinal" -> "sf"
            s.startsWith("qf") || s == "quarter" || s == "quarterfinal" -> "qf"
            else -> s
        }
    }

    /**
     * Normalizes again, so callers may pass either the raw stage or an already normalized phase;
     * any unrecognized phase uses the KO value, and a non-positive result becomes 5.
     */
    fun resolveBestOfLegs(tournament: LeagueTournamentSummary, phase: String): Int {
        return when (normalizePhase(phase)) {
            "group" -> tournament.groupBestOf
            "qf", "sf" -> tournament.koBestOf
            "final" -> tournament.finalBestOf
            else -> tournament.koBestOf
        }.let { if (it <= 0) 5 else it }
    }

    /**
     * Any mode string containing "301" starts at 301; everything else, including unknown modes,
     * starts at 501.
     */
    fun resolveBaseScore(mode: String): Int = when {
        mode.contains("301", ignoreCase = true) -> 301
        else -> 501
    }

    /**
     * Order matters: "master" is checked before "single" and "double", so a mode naming several
     * takes the first match; "single" maps to straight out, and unknown modes default to double
     * out.
     */
    fun resolveOutMode(mode: String): OutMode = when {
        mode.lowercase().contains("master") -> OutMode.Master
        mode.lowercase().contains("single") -> OutMode.Straight
        mode.lowercase().contains("double") -> OutMode.Double
        else -> OutMode.Double
    }

    /**
     * Arguments are positional, so their order must match the `X01Config` constructor; best-of is
     * raised to at least 1, blank names get fixed placeholders, and the last argument is 17 when
     * `bullOutAfter51Darts` is set, else null.
     */
    fun toX01Config(
        match: LeagueMatchSummary,
        bullOutBeforeMatch: Boolean = false,
        bullOutAfter51Darts: Boolean = true
    ): X01Config =
        X01Config(
            match.baseScore,
            InMode.Straight,
            match.outMode,
            MatchFormatMode.BestOf,
            match.bestOfLegs.coerceAtLeast(1),
            1,
            match.playerAName.ifBlank { "Player A" },
            match.playerBName.ifBlank { "Player B" },
            bullOutBeforeMatch,
            if (bullOutAfter51Darts) 17 else null
        )

    /**
     * The board is clamped to 1..6, the same range `parseStateSnapshot` accepts for board numbers.
     */
    fun toActiveLeagueMatch(match: LeagueMatchSummary, effectiveBoardNumber: Int): ActiveLeagueMatch =
        ActiveLeagueMatch(
            matchId = match.id,
            tournamentId = match.tournamentId,
            tournamentName = match.tournamentName,
            boardNumber = effectiveBoardNumber.coerceIn(1, 6),
            playerAId = match.playerAId,
            playerBId = match.playerBId,
            playerAName = match.playerAName,
            playerBName = match.playerBName
        )

    fun buildTurnReportPayload(
        activeMatch: ActiveLeagueMatch,
        stateAfterTurn: X01MatchState,
        committedThrow: TurnThrow
    ): TurnReportPayload {
        // Legs are numbered by the position of their (set, leg) pair among distinct pairs in throw
        // order, so numbering runs across sets, e.g. throws in (0,0), (0,1), (1,0) make a turn in
        // (1,0) leg 3.
        val legKeys = stateAfterTurn.allThrows
            .map { it.setIndex to it.legIndex }
            .distinct()
        // If the committed pair is not among the throws, `indexOf` gives -1, the sum is 0, and the
        // leg falls back to `legIndex + 1`.
        val legNumber = (legKeys.indexOf(committedThrow.setIndex to committedThrow.legIndex) + 1)
            .takeIf { it > 0 }
            ?: (committedThrow.legIndex + 1)

        // Player index 0 reports as player A; any other index reports as player B.
        val playerId = if (committedThrow.playerIndex == 0) activeMatch.playerAId else activeMatch.playerBId
        // Missing darts become empty labels, which `encodeTurnReportJson` then leaves out.
        val d1 = committedThrow.darts.getOrNull(0)?.label.orEmpty()
        val d2 = committedThrow.darts.getOrNull(1)?.label.orEmpty()
        val d3 = committedThrow.darts.getOrNull(2)?.label.orEmpty()

        // A darts count of 0 is reported as 1, and leg totals default to 0 when the won-legs list
        // is shorter than two.
        return TurnReportPayload(
            legNumber = legNumber,
            turnNumber = committedThrow.roundIndex + 1,
            playerId = playerId,
            score = committedThrow.scored,
            dartsThrown = committedThrow.dartsUsed.coerceIn(1, 3),
            remainingScore = committedThrow.remainingAfter,
            legsA = stateAfterTurn.totalLegsWon.getOrElse(0) { 0 },
            legsB = stateAfterTurn.totalLegsWon.getOrElse(1) { 0 },
            dart1 = d1,
            dart2 = d2,
            dart3 = d3,
            isBust = committedThrow.isBust
        )
    }

    /**
     * Keys are snake_case; blank dart labels are omitted instead of being sent as empty strings.
     */
    fun encodeTurnReportJson(payload: TurnReportPayload): String =
        buildJsonObject {
            put("leg_number", payload.legNumber)
            put("turn_number", payload.turnNumber)
            put("player_id", payload.playerId)
            put("score", payload.score)
            put("darts_thrown", payload.dartsThrown)
            put("remaining_score", payload.remainingScore)
            put("legs_a", payload.legsA)
            put("legs_b", payload.legsB)
            if (payload.dart1.isNotBlank()) put("dart1", payload.dart1)
            if (payload.dart2.isNotBlank()) put("dart2", payload.dart2)
            if (payload.dart3.isNotBlank()) put("dart3", payload.dart3)
            put("is_bust", payload.isBust)
        }.toString()

    fun encodeClaimRequestJson(boardNumber: Int): String =
        buildJsonObject {
            // Clamped to 1..6, so e.g. 0 is sent as 1 and 9 as 6.
            put("board_number", boardNumber.coerceIn(1, 6))
        }.toString()

    fun encodeFinishRequestJson(legsA: Int, legsB: Int, reason: String = "tablet_match_complete"): String =
        buildJsonObject {
            put("legs_a", legsA)
            put("legs_b", legsB)
            put("reason", reason)
        }.toString()

    /**
     * The active match id key is present only when an id is set; all other fields are always sent.
     */
    fun encodeBoardHeartbeatJson(payload: BoardHeartbeatPayload): String =
        buildJsonObject {
            put("device_id", payload.deviceId)
            put("device_name", payload.deviceName)
            put("device_model", payload.deviceModel)
            put("android_version", payload.androidVersion)
            put("app_version", payload.appVersion)
            put("vision_active", payload.visionActive)
            if (payload.activeMatchId.isNotBlank()) {
                put("active_match_id", payload.activeMatchId)
            }
        }.toString()

    /**
     * One model code maps to a fixed name. With no manufacturer, the model is returned, or a
     * default label if that is empty too. A model that already starts with the manufacturer is
     * returned unchanged, e.g. "XYZ Tab 1" with "xyz"; otherwise "xyz" and "Tab 1" give "Xyz Tab
     * 1".
     */
    fun formatFriendlyDeviceName(manufacturer: String, model: String): String {
        val m = model.trim()
        val mfg = manufacturer.trim()

        when (m.uppercase()) {
            "KFTUWI" -> return "Amazon Fire HD 10 (KFTUWI)"
        }

        if (mfg.isEmpty()) return m.ifEmpty { "SVS Darts Tablet" }

        val formattedMfg = mfg.replaceFirstChar { it.uppercase() }
        if (m.startsWith(mfg, ignoreCase = true)) {
            return m
        }
        return "$formattedMfg $m".trim()
    }

    private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray
    private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

    /**
     * JSON null, objects and arrays give null; any primitive gives its text, so a numeric id 7
     * reads as "7".
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        this[key]?.let { element ->
            if (element is JsonNull) null else (element as? JsonPrimitive)?.content
        }

    /**
     * Reads the primitive's content, so a quoted "3" parses as 3, while a non-integer such as 3.5
     * gives null.
     */
    private fun JsonObject.intOrNull(key: String): Int? =
        this[key]?.let { element ->
            if (element is JsonNull) null else (element as? JsonPrimitive)?.intOrNull
        }

    private fun JsonObject.booleanOrNull(key: String): Boolean? =
        this[key]?.let { element ->
            if (element is JsonNull) null else (element as? JsonPrimitive)?.booleanOrNull
        }
}
