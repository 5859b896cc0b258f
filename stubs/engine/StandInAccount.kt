// Stand-in for the unavailable native vision engine (libadvision_jni): an account with no sign-in
// service behind it. Nobody is signed in, the login address goes nowhere (the reserved .invalid
// domain), a login is refused, and the boards the app keeps stay in the account's token file; it
// never hands out a key of its own.
package de.eldatro.stubs.engine

import com.obveno.vision.protocol.KeptBoard
import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal class StandInAccount(private val clientId: String, private val redirectUri: String, private val tokenFile: File) {
    private val kept = MapSerializer(Int.serializer(), KeptBoard.serializer())

    private fun boards(): Map<Int, KeptBoard> = runCatching { json.decodeFromString(kept, tokenFile.readText()) }.getOrDefault(emptyMap())

    private fun write(boards: Map<Int, KeptBoard>) {
        tokenFile.parentFile?.mkdirs()
        tokenFile.writeText(json.encodeToString(kept, boards))
    }

    @Synchronized fun board(kind: Int): ByteArray? = boards()[kind]?.let { json.encodeToString(KeptBoard.serializer(), it).toByteArray() }

    @Synchronized fun keep(kind: Int, id: String, apiKey: String, name: String): Int {
        if (kind !in 0..1 || id.isBlank() || apiKey.isBlank()) return EngineStandIn.E_INVALID
        write(boards() + (kind to KeptBoard(apiKey, id, name)))
        return 0
    }

    @Synchronized fun forget(kind: Int): Int {
        if (kind !in 0..1) return EngineStandIn.E_INVALID
        write(boards() - kind)
        return 0
    }

    fun loginAddress(provider: String): String {
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        return "https://login.invalid/authorize?client_id=${enc(clientId)}&redirect_uri=${enc(redirectUri)}" +
            provider.takeIf { it.isNotEmpty() }?.let { "&provider=${enc(it)}" }.orEmpty()
    }

    /** A callback not addressed to the redirect URI is invalid; any other is refused, as no sign-in service stands behind it. */
    fun finishLogin(callback: String): Int = if (callback.startsWith(redirectUri)) EngineStandIn.E_FAILED else EngineStandIn.E_INVALID
}
