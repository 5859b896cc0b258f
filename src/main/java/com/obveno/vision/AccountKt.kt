@file:JvmName("AccountKt")

package com.obveno.vision

import com.obveno.vision.protocol.KeptBoard

/** Whether the [KeptBoard] holds a board — both the id and the api key are non-empty. */
fun KeptBoard.isSet(): Boolean = id.isNotEmpty() && apiKey.isNotEmpty()
