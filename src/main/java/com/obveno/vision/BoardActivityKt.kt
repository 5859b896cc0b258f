@file:JvmName("BoardActivityKt")

package com.obveno.vision

import com.obveno.vision.internal.BoardJni
import com.obveno.vision.protocol.LinkActivityFacts
import com.obveno.vision.protocol.LinkBoardActivity

/**
 * The board activity these facts point to, as answered by native code. `null` when there is no answer or it
 * can't be read.
 */
val LinkActivityFacts.activity: LinkBoardActivity?
    get() {
        // The facts go to native code as UTF-8 JSON bytes, and a null answer returns null before
        // any decoding.
        val bytes = BoardJni.linkBoardActivity(wireJson.encodeToString(LinkActivityFacts.serializer(), this).encodeToByteArray()) ?: return null
        return runCatching { wireJson.decodeFromString(LinkBoardActivity.serializer(), bytes.decodeToString()) }.getOrNull()
    }
