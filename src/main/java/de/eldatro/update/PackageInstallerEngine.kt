/*
 * Installs an update package of this same app through the platform PackageInstaller.
 * streamAndCommitInstall creates a full-install session, copies the file into it and commits it
 * with a broadcast PendingIntent aimed at UpdateInstallReceiver, which the system calls later with
 * the outcome. Every failure comes back as a failed Result, and a session that fails after
 * creation is abandoned.
 */
package de.eldatro.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streams a verified package into a [PackageInstaller] session and commits it; the installer's
 * result arrives at [UpdateInstallReceiver].
 */
class PackageInstallerEngine(private val context: Context) {

    /** Returns the committed session id. */
    suspend fun streamAndCommitInstall(apk: File): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(apk.length())
            }
            val sessionId = installer.createSession(params)
            try {
                installer.openSession(sessionId).use { session ->
                    apk.inputStream().use { input ->
                        session.openWrite("update.apk", 0, apk.length()).use { output ->
                            input.copyTo(output)
                            // fsync makes sure the written bytes are on disk before the stream
                            // closes and the session is committed.
                            session.fsync(output)
                        }
                    }
                    val intent = Intent(context, UpdateInstallReceiver::class.java)
                        .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                        .putExtra(UpdateInstallReceiver.EXTRA_SESSION_ID, sessionId)
                    // The installer fills in the status extras, so the intent must stay mutable.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    // The session id is both the PendingIntent request code and an extra. Each
                    // session therefore gets its own PendingIntent, and FLAG_UPDATE_CURRENT only
                    // refreshes one created for the same id.
                    session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
                }
            } catch (e: Exception) {
                // A failing abandon is swallowed, so runCatching reports the original error.
                runCatching { installer.abandonSession(sessionId) }
                throw e
            }
            sessionId
        }
    }
}
