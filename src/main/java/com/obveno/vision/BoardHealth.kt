package com.obveno.vision

import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.LinkBoardFacts
import com.obveno.vision.protocol.LinkBoardHealth

/**
 * The assessment of a claimed board, computed by the native library
 * from these facts.
 *
 * Null when the native library gives no answer, or when its answer
 * cannot be decoded.
 */
val LinkBoardFacts.health: LinkBoardHealth?
    get() {
        val json = wireJson.encodeToString(LinkBoardFacts.serializer(), this)
        // The facts go to native code as UTF-8 JSON bytes, and a null reply gives null health.
        val answer = BoardJni.linkBoardHealth(json.encodeToByteArray())

        return answer?.let {
            // A reply that does not decode as LinkBoardHealth yields null instead of throwing.
            runCatching {
                wireJson.decodeFromString(LinkBoardHealth.serializer(), it.decodeToString())
            }.getOrNull()
        }
    }
