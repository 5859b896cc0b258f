package com.obveno.vision

import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.AccountBoard
import com.obveno.vision.protocol.BoardChoices
import com.obveno.vision.protocol.KeptBoard
import com.obveno.vision.protocol.User
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * The obveno account and the boards you keep.
 *
 * The logic lives in native code behind [BoardJni]; this class runs the suspend functions on `Dispatchers.IO`
 * and decodes the answers with the shared wire JSON.
 */
class Account(clientId: String, redirectUri: String, tokenFile: File) : AutoCloseable {

    /** Who is logged in — null while signed out. Observe it to follow sign-in/out. */
    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    /**
     * Native open returns 0 on failure and writes the error code into err[0]; any other value is
     * the handle every later call passes.
     */
    internal val handle: Long = run {
        val err = IntArray(1)
        BoardJni.accountOpen(clientId, redirectUri, tokenFile.path, this, err)
            .takeIf { it != 0L } ?: throw BoardException(err[0])
    }

    /**
     * Must come after handle: initializers run in declaration order, and changed() reads handle to
     * seed user from the stored snapshot.
     */
    init {
        changed()
    }

    /** Open this to reach the log-in page, then hand the callback to [finishLogin]. [provider] = a social sign-in,
     *  or null for the plain log-in page. */
    fun loginAddress(provider: Provider? = null): String =
        BoardJni.accountLoginRedirect(handle, provider?.value ?: "").orEmpty()

    /**
     * value is the string native code receives; a null provider sends an empty string instead.
     */
    enum class Provider(internal val value: String) { GOOGLE("google"), APPLE("apple") }

    /** Hand back the app-link callback you caught — the last step of logging in. */
    suspend fun finishLogin(callback: String): Unit = withContext(Dispatchers.IO) {
        // Zero means the callback was accepted; any other code becomes a BoardException.
        val rc = BoardJni.accountLoginLink(handle, callback)
        if (rc != 0) throw BoardException(rc)
    }

    /** Sign out; returns the native result code. */
    suspend fun logout(): Int = withContext(Dispatchers.IO) { BoardJni.accountLogout(handle) }

    /** The kept board for [kind] — empty until you keep one, or when the stored one can't be read. */
    fun board(kind: BoardKind): KeptBoard =
        BoardJni.accountBoard(handle, kind.value)
            ?.let { runCatching { wireJson.decodeFromString(KeptBoard.serializer(), it.decodeToString()) }.getOrNull() }
            ?: KeptBoard("", "", "")

    /** Keep the one board now. [name] labels it in the app; null keeps the label empty. */
    fun keepBoard(kind: BoardKind, id: String, apiKey: String, name: String?) =
        BoardJni.accountKeepBoard(handle, kind.value, id, apiKey, name.orEmpty())

    /** Forget the kept board for [kind]. */
    fun forgetBoard(kind: BoardKind) =
        BoardJni.accountForgetBoard(handle, kind.value)

    /** List the account's boards to choose from. */
    suspend fun boards(kind: BoardKind): BoardChoices =
        call(BoardChoices.serializer()) { BoardJni.accountBoards(handle, kind.value, it) }

    /** Create a new board and keep it. */
    suspend fun createBoard(kind: BoardKind, name: String): KeptBoard =
        call(KeptBoard.serializer()) { BoardJni.accountCreateBoard(handle, kind.value, name, it) }

    /** Claim an existing board and keep it. */
    suspend fun claimBoard(kind: BoardKind, board: AccountBoard): KeptBoard =
        call(KeptBoard.serializer()) { BoardJni.accountClaimBoard(handle, kind.value, board.id, board.name, it) }

    /** Rename the kept board. */
    suspend fun renameBoard(kind: BoardKind, name: String) {
        // Only the error path matters here; the decoded object is dropped.
        call(JsonObject.serializer()) { BoardJni.accountRenameBoard(handle, kind.value, name, it) }
    }

    /** Run one native call off the main thread and turn a non-zero error code into [BoardException] carrying the
     *  answer. [decode] is the protocol serializer that owns [R]. */
    private suspend fun <R> call(decode: KSerializer<R>, block: (IntArray) -> ByteArray?): R = withContext(Dispatchers.IO) {
        // One-slot array used as an out parameter for the native error code.
        val err = IntArray(1)
        val bytes = block(err)
        val payload = bytes?.decodeToString()
        // The error is checked before decoding, so the payload travels with the exception rather
        // than being parsed as R.
        if (err[0] != 0) throw BoardException.of(err[0], payload)
        // A null answer is read as the JSON literal null.
        wireJson.decodeFromString(decode, payload ?: "null")
    }

    override fun close() = BoardJni.accountClose(handle)

    /** Fold the native user snapshot into the reactive [user]; an unreadable snapshot becomes null. */
    private fun changed() {
        // Locks on the account so overlapping updates apply one snapshot at a time. A null
        // snapshot returns early and keeps the current user.
        synchronized(this) {
            val json = BoardJni.accountUser(handle) ?: return
            _user.value = runCatching { wireJson.decodeFromString(User.serializer(), json.decodeToString()) }.getOrNull()
        }
    }
}
