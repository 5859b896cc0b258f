/*
 * STAND-IN, not the real league server: a small working replacement for the club's league server
 * (api.tungsten-club.example), which cannot be had. Tests and the start run it on loopback and
 * point LeagueClient at it through the system property eldatro.league.url. It loads players,
 * tournaments, entries and matches from a data file in the shape of the snapshot that
 * LeagueStateMapper.parseStateSnapshot reads, keeps all changes in memory and serves:
 *   GET  /api/state                  snapshot, with live_matches built from the reported turns
 *   POST /api/matches/{id}/claim     {"board_number"}; header X-Device-Id names the tablet
 *   POST /api/matches/{id}/turns     one turn report, stored once per leg/turn/player
 *   POST /api/matches/{id}/finish    {"legs_a","legs_b","reason"}; completes the match
 *   POST /api/boards/{n}/heartbeat   board heartbeat, kept per board and listed under "boards"
 * Refusals answer 4xx with a plain-text reason.
 */
package de.eldatro.stubs.league

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class LeagueStandInServer(dataFile: File, port: Int = 0) {
    private class Refusal(val code: Int, message: String) : Exception(message)

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val matches = data.list("matches").map { it.jsonObject.toMutableMap() }
    // match id -> "leg|turn|player" -> turn report, in arrival order
    private val turns = mutableMapOf<String, LinkedHashMap<String, JsonObject>>()
    private val heartbeats = sortedMapOf<Int, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { exchange -> handle(exchange) }
    }

    fun start(): LeagueStandInServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        val (code, text) = try {
            synchronized(this) {
                when {
                    exchange.requestMethod == "GET" && parts == listOf("api", "state") -> 200 to snapshot().toString()
                    exchange.requestMethod == "POST" && parts.size == 4 && parts[1] == "matches" -> {
                        val row = matches.firstOrNull { it.str("id") == parts[2] } ?: throw Refusal(404, "Unknown match ${parts[2]}")
                        val request = Json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject
                        val device = exchange.requestHeaders.getFirst("X-Device-Id").orEmpty()
                        when (parts[3]) {
                            "claim" -> claim(row, request, device)
                            "turns" -> turn(row, request)
                            "finish" -> finish(row, request, device)
                            else -> throw Refusal(404, "Unknown action ${parts[3]}")
                        }
                        200 to JsonObject(row).toString()
                    }
                    exchange.requestMethod == "POST" && parts.size == 4 && parts[1] == "boards" && parts[3] == "heartbeat" -> {
                        val board = parts[2].toIntOrNull()?.takeIf { it in 1..6 } ?: throw Refusal(400, "Unknown board ${parts[2]}")
                        val request = Json.parseToJsonElement(body).jsonObject
                        heartbeats[board] = JsonObject(request + mapOf(
                            "board_number" to JsonPrimitive(board),
                            "received_at_ms" to JsonPrimitive(System.currentTimeMillis())
                        ))
                        200 to "{}"
                    }
                    else -> throw Refusal(404, "Not found: ${exchange.requestMethod} ${exchange.requestURI.path}")
                }
            }
        } catch (e: Refusal) {
            e.code to e.message.orEmpty()
        } catch (e: IllegalArgumentException) {
            400 to "Bad request: ${e.message}"
        }
        val bytes = text.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", if (code == 200) "application/json" else "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun claim(row: MutableMap<String, JsonElement>, request: JsonObject, device: String) {
        if (device.isBlank()) throw Refusal(400, "Missing X-Device-Id")
        if (row.isCompleted()) throw Refusal(409, "Match ${row.str("id")} is already completed")
        val lockedBy = row.str("locked_by").orEmpty()
        if (lockedBy.isNotBlank() && lockedBy != device) {
            throw Refusal(409, "Match is already claimed by another tablet (#${lockedBy.take(6).uppercase()}) on board ${row.str("board_number") ?: "?"}")
        }
        val board = request.int("board_number")?.takeIf { it in 1..6 } ?: throw Refusal(400, "board_number must be 1-6")
        row["board_number"] = JsonPrimitive(board)
        row["locked_by"] = JsonPrimitive(device)
        row["status"] = JsonPrimitive("in_progress")
    }

    private fun turn(row: MutableMap<String, JsonElement>, request: JsonObject) {
        if (row.isCompleted()) throw Refusal(409, "Match ${row.str("id")} is already completed")
        val leg = request.int("leg_number") ?: throw Refusal(400, "leg_number missing")
        val turn = request.int("turn_number") ?: throw Refusal(400, "turn_number missing")
        val player = request.str("player_id") ?: throw Refusal(400, "player_id missing")
        if (player != row.str("player_a") && player != row.str("player_b")) throw Refusal(400, "Player $player is not in this match")
        turns.getOrPut(row.str("id")!!) { LinkedHashMap() }["$leg|$turn|$player"] = request
    }

    private fun finish(row: MutableMap<String, JsonElement>, request: JsonObject, device: String) {
        val lockedBy = row.str("locked_by").orEmpty()
        if (lockedBy.isNotBlank() && lockedBy != device) throw Refusal(409, "Match is held by another tablet")
        val legsA = request.int("legs_a") ?: throw Refusal(400, "legs_a missing")
        val legsB = request.int("legs_b") ?: throw Refusal(400, "legs_b missing")
        row["legs_a"] = JsonPrimitive(legsA)
        row["legs_b"] = JsonPrimitive(legsB)
        row["status"] = JsonPrimitive("completed")
        row["finish_reason"] = JsonPrimitive(request.str("reason").orEmpty())
        when {
            legsA > legsB -> row["winner"] = row.getValue("player_a")
            legsB > legsA -> row["winner"] = row.getValue("player_b")
        }
    }

    private fun snapshot(): JsonObject {
        val live = matches.filter { !it.isCompleted() && !turns[it.str("id")].isNullOrEmpty() }.associate { row ->
            val reports = turns.getValue(row.str("id")!!).values
            val last = reports.maxWith(compareBy<JsonObject>({ it.int("leg_number") }, { it.int("turn_number") }))
            val leg = last.int("leg_number")
            val entry = mutableMapOf<String, JsonElement>(
                "legs_a" to JsonPrimitive(last.int("legs_a") ?: 0),
                "legs_b" to JsonPrimitive(last.int("legs_b") ?: 0),
                "leg_number" to JsonPrimitive(leg)
            )
            row["board_number"]?.let { entry["board_number"] = it }
            for ((key, player) in listOf("rem_a" to row.str("player_a"), "rem_b" to row.str("player_b"))) {
                reports.filter { it.int("leg_number") == leg && it.str("player_id") == player }
                    .maxByOrNull { it.int("turn_number") ?: 0 }
                    ?.let { entry[key] = JsonPrimitive(it.int("remaining_score")) }
            }
            row.str("id")!! to JsonObject(entry)
        }
        return JsonObject(mapOf(
            "players" to JsonArray(data.list("players")),
            "tournaments" to JsonArray(data.list("tournaments")),
            "entries" to JsonArray(data.list("entries")),
            "matches" to JsonArray(matches.map { JsonObject(it) }),
            "live_matches" to JsonObject(live),
            "boards" to JsonArray(heartbeats.values.toList())
        ))
    }

    private fun JsonObject.list(key: String): List<JsonElement> = this[key]?.jsonArray.orEmpty()
    private fun Map<String, JsonElement>.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun Map<String, JsonElement>.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun Map<String, JsonElement>.isCompleted(): Boolean =
        str("status")?.lowercase() in setOf("completed", "finished") || !str("winner").isNullOrBlank()
}
