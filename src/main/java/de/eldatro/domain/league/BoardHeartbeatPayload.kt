package de.eldatro.domain.league

/**
 * Board status sent as heartbeat; a blank activeMatchId means no match is active.
 */
data class BoardHeartbeatPayload(
    val deviceId: String,
    val deviceName: String,
    val deviceModel: String,
    val androidVersion: String,
    val appVersion: String,
    val visionActive: Boolean,
    val activeMatchId: String = "",
)
