/*
 * Keeps a default-network callback registered for as long as the module's coroutine runs, feeding
 * each event into an OutboundResetController. Every event changes the controller's fields under
 * controller.lock. onAvailable records the network and schedules a reset after debounceMs. onLost
 * marks the observed network gone and schedules nothing. Cancellation unregisters the callback,
 * marks the controller stopped and cancels any pending reset.
 */
package com.renbefen.app.service.clash.module

import android.app.Service
import android.net.ConnectivityManager
import android.net.Network
import com.renbefen.app.core.util.common.log.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

/**
 * Follows the default network and has [OutboundResetController] reset the core's connections
 * when it changes, or when the same network comes back after going away.
 */
class NetworkObserveModule(service: Service, private val reset: () -> String?) : Module(service) {
    override suspend fun run() = coroutineScope {
        val controller = OutboundResetController(this, { it?.toString() ?: "none" }, { Log.i("[net-reset] $it") }, reset)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = synchronized(controller.lock) {
                controller.seq++
                controller.observed = network
                controller.scheduleLocked(controller.debounceMs)
            }

            override fun onLost(network: Network) = synchronized(controller.lock) {
                // seq advances on every loss, even of a network other than the one observed, but
                // only a loss of the observed network sets stale and raises offlineEpoch.
                controller.seq++
                if (controller.observed == network) {
                    controller.observed = null
                    controller.stale = true
                    controller.offlineEpoch++
                }
            }
        }
        val connectivity = service.getSystemService(ConnectivityManager::class.java)
        connectivity.registerDefaultNetworkCallback(callback)
        try {
            // Never completes, so only cancellation of the service's scope ends the module and
            // runs the finally block.
            CompletableDeferred<Unit>().await()
        } finally {
            connectivity.unregisterNetworkCallback(callback)
            synchronized(controller.lock) {
                controller.stopped = true
                controller.pending?.cancel()
            }
        }
    }
}
