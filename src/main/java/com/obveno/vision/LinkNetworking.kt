package com.obveno.vision

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import com.obveno.vision.internal.BoardJni

/**
 * The network LINK needs on Android, in two parts:
 *
 * 1. Holding a [WifiManager.MulticastLock]. mDNS is multicast, and the Wi-Fi driver may filter multicast, so a
 *    browse without the lock can find nothing. Owned here (not by [LinkBrowser]) so browses share one.
 * 2. Telling the native side which `Network` is the Ethernet one ([BoardJni.setEthernetNetwork]).
 */
object LinkNetworking {
    /**
     * Non-null while installed; holds what uninstall must undo.
     */
    private var installed: AutoCloseable? = null

    /** Acquire the multicast lock and start tracking the Ethernet network. Idempotent. */
    @Synchronized fun install(context: Context) {
        if (installed != null) return
        // The application context is used so this object never keeps a shorter-lived context
        // alive.
        val app = context.applicationContext
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val multicast = wifi.createMulticastLock("obveno-mdns").apply {
            // Not reference counted, so the single release in uninstall frees it however it was
            // acquired.
            setReferenceCounted(false)
            acquire()
        }
        val ethernet = trackEthernet(app)
        installed = AutoCloseable {
            ethernet.close()
            if (multicast.isHeld) multicast.release()
        }
    }

    /** Release the lock and stop watching. */
    @Synchronized fun uninstall() {
        installed?.close()
        // Cleared so a later install sets everything up again.
        installed = null
    }

    // Watch for an Ethernet network coming and going and tell the native side about each change.
    private fun trackEthernet(context: Context): AutoCloseable {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Seed with the current Ethernet network, if any; the callback below handles every later change.
        val current = try {
            // Without network-state permission this throws; seeding is then skipped.
            cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true }
        } catch (e: SecurityException) {
            null
        }
        if (current != null) BoardJni.setEthernetNetwork(current)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = BoardJni.setEthernetNetwork(network)
            override fun onLost(network: Network) = BoardJni.setEthernetNetwork(null)
        }
        try {
            // clearCapabilities drops the request's default capabilities, such as INTERNET, so an
            // Ethernet link without internet access still matches.
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .clearCapabilities()
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .build(),
                callback,
            )
        } catch (e: SecurityException) {
        }
        return AutoCloseable {
            // Unregistering a callback that never registered throws, so the failure is ignored.
            runCatching { cm.unregisterNetworkCallback(callback) }
            BoardJni.setEthernetNetwork(null) // clear the network once no longer tracked
        }
    }
}
