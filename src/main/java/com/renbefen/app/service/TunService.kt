/*
 * Runs the VPN for the active profile, doing the whole start in onCreate in this order. It clears
 * stopReason, creates the notification channel and starts the two modules. It then loads the
 * profile directory, applies the stored mode and selection, and establishes the interface. A
 * coroutine finally looks up the display name, marks StatusProvider running and broadcasts started
 * and loaded. onRevoke and the no-profile path set stopReason before stopSelf. onDestroy sends it
 * with ACTION_CLASH_STOPPED only if the service had been marked running.
 */
package com.renbefen.app.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.room.Room
import com.qs.quicksilver.meta.R
import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.core.util.common.log.Log
import com.renbefen.app.service.clash.module.NetworkObserveModule
import com.renbefen.app.service.clash.module.StaticNotificationModule
import com.renbefen.app.service.data.Database
import com.renbefen.app.service.model.AccessControlMode
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.service.util.processingDir
import com.renbefen.app.util.sendBroadcastSelf
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The proxy service: a VPN whose traffic the core handles. It loads the active profile into the
 * core with the stored mode, selection and per-app rules, and keeps the running notification and
 * the connection reset on network changes while it runs.
 */
class TunService : VpnService(), CoroutineScope by MainScope() {
    /**
     * Null when establish failed or was never reached; closed and cleared in onDestroy.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        // stopReason lives in the companion, so without this reset a new instance would carry the
        // previous one's reason.
        stopReason = null
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.clash_status_channel))
                .build()
        )
        // Started undispatched, so the modules' receivers are registered before PROFILE_LOADED is sent.
        launch(start = CoroutineStart.UNDISPATCHED) { StaticNotificationModule(this@TunService).execute() }
        launch(start = CoroutineStart.UNDISPATCHED) { NetworkObserveModule(this@TunService, Clash::resetConnections).execute() }

        val store = ServiceStore(this)
        val uuid = store.activeProfile
        // The service stops before Clash.load, and serviceRunning never becomes true, so onDestroy
        // sends no stopped broadcast. The modules already launched end when onDestroy cancels the
        // scope.
        if (uuid == null) {
            stopReason = "no_active_profile"
            stopSelf()
            return
        }
        Clash.load(processingDir.resolve(uuid.toString()))
        // Reads the Session override, sets its mode and writes it back, so the slot's other fields
        // are kept; any stored mode but "global" gives Rule.
        Clash.patchOverride(Clash.OverrideSlot.Session, Clash.queryOverride(Clash.OverrideSlot.Session).apply {
            mode = if (store.mode == "global") TunnelState.Mode.Global else TunnelState.Mode.Rule
        })
        // Both names must be set, otherwise no selector is patched; the Boolean patchSelector
        // returns is not checked.
        if (store.groupName.isNotEmpty() && store.proxyName.isNotEmpty()) {
            Clash.patchSelector(store.groupName, store.proxyName)
        }
        // Where the system gives no VPN interface, the core still serves as a plain proxy.
        tun = runCatching { establish(store) }.onFailure { Log.w("[vpn-trace] establish failed", it) }.getOrNull()

        // Runs on the main scope after onCreate returns; only the database lookup moves to IO.
        launch {
            // The profile's name when it is an imported one, else its id.
            val name = withContext(Dispatchers.IO) {
                runCatching {
                    // A separate database handle, closed after the single lookup; any failure
                    // leaves name null, and the uuid string is used instead.
                    Room.databaseBuilder(applicationContext, Database::class.java, "profiles").build()
                        .run { try { openImportedDao().queryByUUID(uuid)?.name } finally { close() } }
                }.getOrNull()
            }
            StatusProvider.currentProfile = name ?: uuid.toString()
            // Set before the broadcasts, so a receiver asking StatusProvider on
            // ACTION_CLASH_STARTED already sees the service running.
            StatusProvider.serviceRunning = true
            sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STARTED))
            sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_LOADED))
        }
    }

    private fun establish(store: ServiceStore): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(9000)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("172.19.0.2"))
        // This app is removed from the list so each mode below decides about it explicitly.
        val packages = store.accessControlPackages - packageName
        when (store.accessControlMode) {
            // Every app but this one goes through the VPN; the stored package list is ignored.
            AccessControlMode.AcceptAll -> builder.addDisallowedApplication(packageName)
            // Only the listed apps go through the VPN. A package that is not installed makes
            // addAllowedApplication throw, and runCatching skips it. If no app ends up added, the
            // builder applies to every app.
            AccessControlMode.AcceptSelected -> packages.forEach { runCatching { builder.addAllowedApplication(it) } }
            // The listed apps and this app bypass the VPN; all others go through it.
            AccessControlMode.DenySelected -> (packages + packageName).forEach { runCatching { builder.addDisallowedApplication(it) } }
        }
        // establish returns null when the app is not prepared as the VPN, and throws on other
        // failures; either way tun stays null.
        return builder.establish()
    }

    /**
     * The system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onRevoke() {
        stopReason = "vpn_revoked"
        stopSelf()
    }

    override fun onDestroy() {
        // Read before clearing, so the stopped broadcast goes out only for a service that had
        // reached the running state.
        val wasRunning = StatusProvider.serviceRunning
        StatusProvider.serviceRunning = false
        StatusProvider.currentProfile = null
        // Cancelling the scope ends both modules, whose execute unregisters their receivers, and
        // any name lookup still pending.
        cancel()
        // A failing close is ignored so the remaining cleanup still runs.
        runCatching { tun?.close() }
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.i("[vpn-trace] service stopped: $stopReason")
        if (wasRunning) {
            sendBroadcastSelf(Intent(Intents.ACTION_CLASH_STOPPED).putExtra(Intents.EXTRA_STOP_REASON, stopReason))
        }
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "clash_status_channel_v2"

        /** Why the service is being stopped, sent with ACTION_CLASH_STOPPED. */
        @Volatile
        var stopReason: String? = null
    }
}
