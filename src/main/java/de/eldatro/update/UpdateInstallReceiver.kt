/*
 * Handles the package installer's status broadcast for an update session and routes it by status.
 * A pending-user-action status launches the system confirmation screen, success goes to
 * AppUpdater's success callback, and every other status goes to its failure callback. The
 * companion constants are the action this receiver accepts and the extra it reads the session id
 * from for logging.
 */
package de.eldatro.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_STATUS) return
        // A missing status defaults to STATUS_FAILURE, so a malformed broadcast lands in the
        // failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Installation failed"
        // The -1 default only shows up in log lines, when the sender omitted the session id.
        val sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1)

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirmationIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirmationIntent != null) {
                    // NEW_TASK is needed because a receiver's context has no activity task to
                    // start into.
                    confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // runCatching keeps a launch exception from crashing the receiver and reports
                    // it as an install failure instead.
                    runCatching { context.startActivity(confirmationIntent) }
                        .onFailure { throwable ->
                            Log.e(TAG, "Failed to launch system package installer confirmation", throwable)
                            AppUpdater.onInstallFailed(throwable.message ?: "Unable to launch package installer confirmation")
                        }
                } else {
                    AppUpdater.onInstallFailed("Missing confirmation intent from system installer")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i(TAG, "Update session $sessionId installed successfully.")
                AppUpdater.onInstallSuccess()
            }
            else -> {
                Log.e(TAG, "Update session $sessionId failed with status $status: $message")
                AppUpdater.onInstallFailed(message)
            }
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "de.eldatro.intent.action.INSTALL_STATUS"
        const val EXTRA_SESSION_ID = "de.eldatro.extra.SESSION_ID"
        private const val TAG = "UpdateInstallReceiver"
    }
}
