package de.eldatro.domain.x01

import kotlinx.serialization.json.Json

/**
 * JSON form of the persisted match snapshot. The Pair-keyed starter and bull-out winner maps need
 * structured map keys.
 */
object X01MatchStateCodec {
    private val json = Json { allowStructuredMapKeys = true }

    fun encode(snapshot: PersistedMatchSnapshot): String =
        json.encodeToString(PersistedMatchSnapshot.serializer(), snapshot)

    fun decode(text: String): PersistedMatchSnapshot =
        json.decodeFromString(PersistedMatchSnapshot.serializer(), text)
}
