/*
 * Board events: a given notice, or a changed turn paired with its detection event.
 */
package com.obveno.vision

import com.obveno.vision.protocol.DetectionEvent
import com.obveno.vision.protocol.Notice
import com.obveno.vision.protocol.Turn

sealed interface BoardEvent {
    data class NoticeGiven(val notice: Notice) : BoardEvent

    data class TurnChanged(val event: DetectionEvent, val turn: Turn) : BoardEvent
}
