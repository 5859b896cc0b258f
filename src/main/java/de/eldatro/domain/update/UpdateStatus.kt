package de.eldatro.domain.update

/**
 * Sealed hierarchy of update states.
 */
sealed interface UpdateStatus {
    /** No check running. */
    data object Idle : UpdateStatus

    /** Update check in progress. */
    data object Checking : UpdateStatus

    /** A newer version is available. */
    data class UpdateAvailable(val manifest: UpdateManifest) : UpdateStatus

    /** Already running the newest version on this channel. */
    data class UpToDate(
        val currentVersionName: String,
        val currentVersionCode: Int,
        val channel: UpdateChannel,
    ) : UpdateStatus

    /** APK download in flight; progress 0..1. */
    data class Downloading(
        val manifest: UpdateManifest,
        val bytesDownloaded: Long,
        val totalBytes: Long,
    ) : UpdateStatus {
        /**
         * An unknown or zero total reports 0, and overshoot is clamped, so 512 of 1024 bytes gives
         * 0.5 and 2048 of 1024 gives 1.0.
         */
        val progressFraction: Float
            get() = if (totalBytes > 0) (bytesDownloaded.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    }

    /** Update is being installed. */
    data class Installing(val manifest: UpdateManifest) : UpdateStatus

    /** The update failed; carries the manifest when one is known. */
    data class Error(
        val message: String,
        val manifest: UpdateManifest? = null,
    ) : UpdateStatus
}
