package de.eldatro.vision

import kotlinx.coroutines.delay

// Short settle pause (400 ms) while shutting down for an update.
internal suspend fun updatePause() = delay(400)
