/*
 * Holds one turn of a leg as a kotlinx-serializable record, mapping multi-word properties to
 * snake_case JSON keys; when decoding, absent dart or bust keys take empty strings and false.
 */
package de.eldatro.domain.league

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TurnReportPayload(
    @SerialName("leg_number")      val legNumber: Int,
    @SerialName("turn_number")     val turnNumber: Int,
    @SerialName("player_id")       val playerId: String,
    val score: Int,
    @SerialName("darts_thrown")    val dartsThrown: Int,
    @SerialName("remaining_score") val remainingScore: Int,
    @SerialName("legs_a")          val legsA: Int,
    @SerialName("legs_b")          val legsB: Int,
    val dart1: String = "",
    val dart2: String = "",
    val dart3: String = "",
    @SerialName("is_bust")         val isBust: Boolean = false,
)
