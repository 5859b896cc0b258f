package de.eldatro.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import de.eldatro.MainActivity

/**
 * Restarts the app's [MainActivity] after the system successfully replaces the APK package.
 */
class BootAndReplaceReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootAndReplaceReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        Log.i(TAG, "Package replaced; relaunching MainActivity.")

        // Relaunch the main activity under the new code; failures are ignored.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // A failed launch is discarded so the receiver does not throw.
        runCatching {
            context.startActivity(launchIntent)
        }
    }
}
