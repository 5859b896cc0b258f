package de.eldatro.update

import android.content.Context
import de.eldatro.BuildConfig
import de.eldatro.domain.update.UpdateChannel
import de.eldatro.domain.update.UpdateEvaluator
import de.eldatro.domain.update.UpdateManifest
import de.eldatro.domain.update.UpdateStatus
import de.eldatro.vision.VisionSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Top-level orchestrator for the S3 background self-update mechanism.
 *
 * ## Architecture
 * `initialize(context)` wires up the channel from SharedPreferences and fires the
 * first silent S3 check.
 *
 * `[channel]` and `[status]` are [StateFlow]s that survive Activity recreation because
 * they are owned by the process-level singleton, not by any Activity or ViewModel.
 *
 * ## Lifecycle note
 * [VisionSession.shutdownForUpdate] is called on [scope] via [downloadAndInstall]
 * before the package commit goes out.
 */
object AppUpdater {

    /**
     * The stored value is the channel id, read back through UpdateChannel.fromId.
     */
    private const val PREFS_NAME = "svs_update_prefs"
    private const val KEY_CHANNEL = "update_channel"

    /** System property that points the update check at another base than BuildConfig.UPDATE_BASE_URL. */
    const val BASE_URL_PROPERTY = "eldatro.update.url"

    // CoroutineScope for updater work. Not tied to a lifecycle.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val downloader = UpdateDownloader()
    private var activeJob: Job? = null  // previous operation, cancelled when a new one starts

    /**
     * Holds the "dev" channel until initialize reads the persisted choice.
     */
    private val _channel = MutableStateFlow(UpdateChannel.fromId("dev"))

    /** Currently active update channel. Changes persist to SharedPreferences. */
    val channel: StateFlow<UpdateChannel> = _channel.asStateFlow()

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)

    /** Current state of the update lifecycle for UI observation. */
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    /**
     * Guards only the startup check; the channel is reread from preferences on every initialize
     * call.
     */
    private var initialized = false

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Reads the persisted channel and, on the first call only, kicks off
     * the first silent S3 check.
     */
    fun initialize(context: Context) {
        val appCtx = context.applicationContext
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key falls back to "dev", so a fresh install starts on that channel.
        _channel.value = UpdateChannel.fromId(prefs.getString(KEY_CHANNEL, "dev") ?: "dev")

        if (!initialized) {
            initialized = true
            checkForUpdate(appCtx, manual = false)
        }
    }

    /**
     * Sets the active channel, persists it, and immediately kicks a manual S3 check
     * under the new channel criteria.
     */
    fun setChannel(context: Context, newChannel: UpdateChannel) {
        val appCtx = context.applicationContext
        // apply() writes in the background, so _channel is updated directly rather than reread.
        appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_CHANNEL, newChannel.id).apply()
        _channel.value = newChannel
        // Manual, so a failed check under the new channel shows as an Error.
        checkForUpdate(appCtx, manual = true)
    }

    /**
     * Fetches the S3 manifest for the active channel and evaluates whether an update
     * is available.
     *
     * @param manual When true, failures surface as [UpdateStatus.Error]; when false they
     *               are silently swallowed.
     */
    fun checkForUpdate(context: Context, manual: Boolean = false) {
        // A check may replace an earlier check, but never a download or install.
        val current = _status.value
        // Never interrupt an in-progress download or install.
        if (current is UpdateStatus.Downloading || current is UpdateStatus.Installing) return

        val appCtx = context.applicationContext
        val ch = _channel.value

        // Cancelling the earlier check keeps a stale result from overwriting the new one.
        activeJob?.cancel()
        activeJob = scope.launch {
            _status.value = UpdateStatus.Checking

            // Uses the channel captured when the check was launched.
            downloader.fetchManifest(System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.UPDATE_BASE_URL, ch)
                .onSuccess { manifest ->
                    val isNewer = UpdateEvaluator.isUpdateNewer(
                        BuildConfig.VERSION_CODE, BuildConfig.GIT_COMMIT, manifest
                    )
                    _status.value = if (isNewer) {
                        UpdateStatus.UpdateAvailable(manifest)
                    } else {
                        // Reports the running version together with the channel that was checked.
                        UpdateStatus.UpToDate(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, ch)
                    }
                }
                .onFailure { err ->
                    if (manual) {
                        // Used when the exception carries no message.
                        _status.value = UpdateStatus.Error(err.message ?: "Unable to check S3 for updates")
                    } else {
                        // Silent startup failure — return to Idle.
                        _status.value = UpdateStatus.Idle
                    }
                }
        }
    }

    /**
     * Downloads and verifies, then launches the system installer for [manifest].
     *
     * Calls [VisionSession.shutdownForUpdate] before streaming the package commit.
     */
    fun downloadAndInstall(context: Context, manifest: UpdateManifest) {
        val current = _status.value
        // A second request during a download or install is ignored.
        if (current is UpdateStatus.Downloading || current is UpdateStatus.Installing) return

        val appCtx = context.applicationContext
        // Cancels a pending check so its result cannot replace the Downloading status.
        activeJob?.cancel()
        activeJob = scope.launch {
            // Starts at 0 of sizeBytes; progress callbacks then report the downloader's own
            // totals.
            _status.value = UpdateStatus.Downloading(manifest, 0L, manifest.sizeBytes)

            // Every download reuses this one file in the cache directory.
            val destFile = File(appCtx.cacheDir, "updates/eldatro-update.apk")

            val downloadResult = downloader.downloadAndVerify(
                manifest = manifest,
                destFile = destFile,
                onProgress = { bytesRead, totalBytes ->
                    _status.value = UpdateStatus.Downloading(manifest, bytesRead, totalBytes)
                }
            )

            if (downloadResult.isFailure) {
                // Keeps the manifest so the UI can offer a retry.
                _status.value = UpdateStatus.Error(
                    message = downloadResult.exceptionOrNull()?.message ?: "Failed to download APK",
                    manifest = manifest
                )
                return@launch
            }

            val verifiedFile = downloadResult.getOrThrow()
            // Set before Installing so onInstallFailed can attach the manifest for a retry.
            currentInstallingManifest = manifest
            _status.value = UpdateStatus.Installing(manifest)

            // Shut down the vision session before package installation.
            VisionSession.getInstance(appCtx).shutdownForUpdate()

            // The vision session is already shut down before the package is streamed and
            // committed.
            val engine = PackageInstallerEngine(appCtx)
            val installResult = engine.streamAndCommitInstall(verifiedFile)

            // On success the status stays Installing until an installer callback arrives.
            if (installResult.isFailure) {
                _status.value = UpdateStatus.Error(
                    message = installResult.exceptionOrNull()?.message ?: "Failed to start package installation",
                    manifest = manifest
                )
            }
        }
    }

    // ── Installer callbacks ───────────────────────────────────────────────────

    /** The manifest currently being installed — captured before Installing status. */
    internal var currentInstallingManifest: UpdateManifest? = null

    internal fun onInstallSuccess() {
        _status.value = UpdateStatus.Idle
        // Cleared only on success; after a failure the manifest stays available for a retry.
        currentInstallingManifest = null
    }

    internal fun onInstallFailed(message: String) {
        _status.value = UpdateStatus.Error(message, currentInstallingManifest)
    }
}
