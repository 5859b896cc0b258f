package de.eldatro.league

import android.content.Context
import android.os.Build
import android.util.Log
import de.eldatro.BuildConfig
import de.eldatro.domain.league.ActiveLeagueMatch
import de.eldatro.domain.league.BoardHeartbeatPayload
import de.eldatro.domain.league.LeagueMatchSummary
import de.eldatro.domain.league.LeagueStateMapper
import de.eldatro.domain.league.LeagueSyncState
import de.eldatro.domain.x01.TurnThrow
import de.eldatro.domain.x01.X01Config
import de.eldatro.domain.x01.X01MatchState
import de.eldatro.vision.VisionSession
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Connects the tablet to the club's league server: reads the tournament snapshot, claims matches
 * for a board, reports each committed turn and the final result, and sends the board heartbeat.
 *
 * The server is `https://api.tungsten-club.example` unless the JVM system property
 * [BASE_URL_PROPERTY] names another one when [initialize] runs. Requests run on [Dispatchers.IO];
 * turn and finish reports go out one at a time in the order they were made.
 */
object LeagueClient {

    /** System property that points the client at another league server. */
    const val BASE_URL_PROPERTY = "eldatro.league.url"
    private const val DEFAULT_BASE_URL = "https://api.tungsten-club.example"
    private const val PREFS_NAME = "svs_league_prefs"
    private const val KEY_BOARD = "board_number"
    private const val KEY_DEVICE_ID = "device_id"
    private const val HEADER_DEVICE_ID = "X-Device-Id"
    private const val HEARTBEAT_INTERVAL_MS = 30_000L
    private const val TAG = "LeagueClient"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // One report at a time keeps turns and the finish in the order they were committed.
    private val reportDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val http = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private var appContext: Context? = null
    private var baseUrl = DEFAULT_BASE_URL
    private var deviceId = ""
    private var activeMatchId = ""
    private var refreshJob: Job? = null
    private var heartbeatJob: Job? = null

    private val _boardNumber = MutableStateFlow(0)

    /** 0 = free play, 1-6 = coupled board. Persisted. */
    val boardNumber: StateFlow<Int> = _boardNumber.asStateFlow()

    private val _syncState = MutableStateFlow<LeagueSyncState>(LeagueSyncState.Idle)
    val syncState: StateFlow<LeagueSyncState> = _syncState.asStateFlow()

    private val _claimingMatchId = MutableStateFlow<String?>(null)
    val claimingMatchId: StateFlow<String?> = _claimingMatchId.asStateFlow()

    private val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    /** Short form of the device id, as the server's locked_by names it. */
    val shortTag: String get() = deviceId.take(6).uppercase()

    val deviceBadgeText: String
        get() = "${LeagueStateMapper.formatFriendlyDeviceName(Build.MANUFACTURER ?: "", Build.MODEL ?: "")} #$shortTag"

    /** Reads the server setting, the device id and the persisted board; starts the heartbeat. */
    fun initialize(context: Context) {
        val ctx = context.applicationContext
        appContext = ctx
        baseUrl = (System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL).trimEnd('/')
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        deviceId = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
        _boardNumber.value = prefs.getInt(KEY_BOARD, 0)

        if (heartbeatJob?.isActive != true) {
            heartbeatJob = scope.launch {
                while (true) {
                    sendHeartbeat()
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            }
        }
    }

    fun selectBoard(board: Int) {
        _boardNumber.value = board
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putInt(KEY_BOARD, board)?.apply()
    }

    /** Loads the snapshot; [showLoading] shows Loading until it arrives. */
    fun refreshState(showLoading: Boolean) {
        if (showLoading) _syncState.value = LeagueSyncState.Loading
        refreshJob?.cancel()
        refreshJob = scope.launch {
            _syncState.value = try {
                val body = withContext(Dispatchers.IO) { call("GET", "/api/state", null) }
                LeagueStateMapper.parseStateSnapshot(body, System.currentTimeMillis())
            } catch (e: IOException) {
                LeagueSyncState.Error(e.message ?: "League server unreachable")
            } catch (e: IllegalArgumentException) {
                LeagueSyncState.Error("Invalid league state: ${e.message}")
            }
        }
    }

    /**
     * Claims [match] for the coupled board, else for the match's own board, else board 1, and
     * starts it through [onStart]. A refused claim leaves its reason in [actionError].
     */
    fun claimAndStartMatch(
        match: LeagueMatchSummary,
        bullOutBeforeMatch: Boolean,
        bullOutAfter51Darts: Boolean,
        onStart: (X01Config, ActiveLeagueMatch) -> Unit
    ) {
        val board = _boardNumber.value.takeIf { it in 1..6 } ?: match.boardNumber ?: 1
        _claimingMatchId.value = match.id
        _actionError.value = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    call("POST", "/api/matches/${match.id}/claim", LeagueStateMapper.encodeClaimRequestJson(board))
                }
                activeMatchId = match.id
                onStart(
                    LeagueStateMapper.toX01Config(match, bullOutBeforeMatch, bullOutAfter51Darts),
                    LeagueStateMapper.toActiveLeagueMatch(match, board)
                )
            } catch (e: IOException) {
                _actionError.value = e.message ?: "Claim failed"
            } finally {
                if (_claimingMatchId.value == match.id) _claimingMatchId.value = null
            }
        }
    }

    /** Sends one committed turn; returns at once. */
    fun reportTurn(active: ActiveLeagueMatch, state: X01MatchState, turn: TurnThrow) {
        val body = LeagueStateMapper.encodeTurnReportJson(
            LeagueStateMapper.buildTurnReportPayload(active, state, turn)
        )
        activeMatchId = active.matchId
        report("/api/matches/${active.matchId}/turns", body)
    }

    fun reportMatchFinished(matchId: String, legsA: Int, legsB: Int) {
        if (activeMatchId == matchId) activeMatchId = ""
        report("/api/matches/$matchId/finish", LeagueStateMapper.encodeFinishRequestJson(legsA, legsB))
    }

    private fun report(path: String, body: String) {
        scope.launch(reportDispatcher) {
            try {
                call("POST", path, body)
            } catch (e: IOException) {
                Log.w(TAG, "League report $path failed: ${e.message}")
            }
        }
    }

    private suspend fun sendHeartbeat() {
        val board = _boardNumber.value
        val ctx = appContext ?: return
        if (board !in 1..6) return
        val payload = BoardHeartbeatPayload(
            deviceId = deviceId,
            deviceName = LeagueStateMapper.formatFriendlyDeviceName(Build.MANUFACTURER ?: "", Build.MODEL ?: ""),
            deviceModel = Build.MODEL ?: "",
            androidVersion = Build.VERSION.RELEASE ?: "",
            appVersion = BuildConfig.VERSION_NAME,
            visionActive = VisionSession.getInstance(ctx).isRunning,
            activeMatchId = activeMatchId
        )
        withContext(Dispatchers.IO) {
            try {
                call("POST", "/api/boards/$board/heartbeat", LeagueStateMapper.encodeBoardHeartbeatJson(payload))
            } catch (e: IOException) {
                Log.w(TAG, "Heartbeat failed: ${e.message}")
            }
        }
    }

    /** Runs one request and returns the response text; a refusal throws with the server's text. */
    private fun call(method: String, path: String, json: String?): String {
        val request = Request.Builder()
            .url(baseUrl + path)
            .header(HEADER_DEVICE_ID, deviceId)
            .method(method, json?.toRequestBody(jsonType))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException(text.ifBlank { "HTTP ${response.code}" })
            return text
        }
    }
}
