/*
 * Runs TunService under Robolectric from start request to shutdown. app.startClashService queues a
 * start intent, and startService feeds that intent to buildService. The tests then check the
 * foreground notification, StatusClient's view, broadcasts to Remote observers, network-change
 * resets, the VPN consent path and restart on boot. init resets the process, activeProfile stores
 * a one-proxy profile with global mode and G/a selected, and idle advances the main looper on fake
 * time so posted work runs.
 */
package com.renbefen.app.service

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import com.renbefen.app.AppHost
import com.renbefen.app.RestartReceiver
import com.renbefen.app.core.Clash
import com.renbefen.app.core.Callbacks
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.core.util.common.constants.Components
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.remote.Broadcasts
import com.renbefen.app.remote.Remote
import com.renbefen.app.remote.StatusClient
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.service.util.processingDir
import com.renbefen.app.util.StartResult
import com.renbefen.app.util.sendBroadcastSelf
import com.renbefen.app.util.startClashService
import com.renbefen.app.util.stopClashService
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        AppHost.resetProcess()
    }

    /**
     * Runs the main-looper tasks due within the next ms of fake time, 100 by default.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A stored active profile with a one-proxy config, as start leaves it. */
    private fun activeProfile(): UUID {
        val uuid = UUID.randomUUID()
        app.processingDir.resolve("$uuid").apply { mkdirs() }.resolve("config.yaml").writeText(
            "proxies:\n  - {name: a, type: ss, server: 127.0.0.1, port: 9}\n" +
                "proxy-groups:\n  - {name: G, type: select, proxies: [a]}\n"
        )
        // Mode "global" is stored so the started service turns it into a Global session override.
        ServiceStore(app).apply { activeProfile = uuid; mode = "global"; groupName = "G"; proxyName = "a" }
        return uuid
    }

    /**
     * Builds the service from the intent startClashService queued, so it starts exactly as the app
     * would start it.
     */
    private fun startService() = Robolectric.buildService(TunService::class.java, shadowOf(app).nextStartedService).create()

    @Test
    fun runsWithItsNotificationUntilStopped() {
        val uuid = activeProfile()
        val heard = mutableListOf<String>()
        // Only start, stop, load and override events are recorded, in arrival order.
        Remote.broadcasts.receivers.add(object : Broadcasts.Observer {
            override fun onServiceRecreated() {}
            override fun onStarted() { heard += "started" }
            override fun onStopped(cause: String?) { heard += "stopped:$cause" }
            override fun onProfileChanged() {}
            override fun onProfileUpdateCompleted(uuid: String?) {}
            override fun onProfileUpdateFailed(uuid: String?, reason: String?) {}
            override fun onProfileLoaded() { heard += "loaded" }
            override fun onOverrideChanged() { heard += "override" }
        })
        Callbacks(3).invoke(true)

        assertEquals(StartResult.Started, app.startClashService())
        val controller = startService()
        // Startup finishes asynchronously, so the test polls up to 50 times and idles 100 ms and
        // sleeps 10 ms per round until StatusClient reports a profile.
        repeat(50) { if (StatusClient(app, false).currentProfile() == null) { idle(); Thread.sleep(10) } }

        val service = controller.get()
        assertEquals(uuid.toString(), StatusClient(app, false).currentProfile())
        assertTrue(Remote.broadcasts.clashRunning.value)
        // The stored "global" mode now appears as the session override.
        assertEquals(TunnelState.Mode.Global, Clash.queryOverride(Clash.OverrideSlot.Session).mode)
        val notification = shadowOf(service).lastForegroundNotification
        // The notification is titled with the profile UUID, reads "Running", and opens the main
        // activity when tapped.
        assertEquals(uuid.toString(), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannel(TunService.CHANNEL_ID))
        assertEquals(Components.MAIN_ACTIVITY, shadowOf(notification.contentIntent).savedIntent.component)

        // The override broadcast is heard before stopping. stopClashService then issues a stop
        // intent for TunService, and destroy plus idle lets shutdown finish.
        app.sendBroadcastSelf(Intent(Intents.ACTION_OVERRIDE_CHANGED))
        stopClashService(app, "method_stop")
        assertEquals(TunService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        idle()

        assertNull(StatusClient(app, false).currentProfile())
        assertFalse(Remote.broadcasts.clashRunning.value)
        // The observer heard start, load, override and then a stop carrying the cause passed to
        // stopClashService.
        assertEquals(listOf("started", "loaded", "override", "stopped:method_stop"), heard)
    }

    @Test
    fun withoutVpnConsentTheConsentScreenIsAsked() {
        val consent = Intent("consent")
        // A non-null prepare result means VPN consent is missing. It is reset right after the call
        // so later tests are not affected.
        ShadowVpnService.setPrepareResult(consent)
        val result = app.startClashService()
        ShadowVpnService.setPrepareResult(null)
        // The same consent intent is returned for the caller to show, and no service is started.
        assertTrue(result is StartResult.NeedVpnPermission && result.intent === consent)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun networkChangesResetTheCoreConnections() {
        activeProfile()
        app.startClashService()
        val controller = startService()
        val resets = mutableListOf<String>()
        // Only logcat lines starting with "reset:" count as core resets.
        Clash.subscribeLogcat { if (it.message.startsWith("reset:")) resets += it.message }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The running service has registered exactly one network callback.
        val callback = connectivity.networkCallbacks.single()
        // Changes at 0 and 200 ms collapse: there is still no reset at 600 ms, and one reset by
        // 800 ms, so the wait restarts from the second change.
        callback.onAvailable(ShadowNetwork.newInstance(1))
        idle(200)
        callback.onAvailable(ShadowNetwork.newInstance(2))
        idle(400)
        assertEquals(0, resets.size)
        idle(200)
        assertEquals(1, resets.size)

        controller.destroy()
        // After destroy, a network change yields no reset even after a full second.
        callback.onAvailable(ShadowNetwork.newInstance(3))
        idle(1_000)
        assertEquals(1, resets.size)
        Clash.subscribeLogcat(null)
    }

    @Test
    fun bootReconnectStartsTheService() {
        activeProfile()
        // A boot-completed broadcast with an active profile stored starts TunService.
        RestartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(TunService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
