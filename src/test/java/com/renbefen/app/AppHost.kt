package com.renbefen.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.renbefen.app.flutter.FlutterMainActivity
import com.renbefen.app.remote.Remote
import com.renbefen.app.service.RemoteService
import com.renbefen.app.service.StatusProvider
import com.renbefen.app.service.TunService
import io.flutter.console.DartSide
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * Starts the app as Android does (the Application, then the launcher activity) under Robolectric,
 * plays the system's part for the services the app starts, stops and binds and the user's part
 * for the consents it asks (VPN, notifications), and the Dart side through the Flutter stand-in.
 */
class AppHost {
    val app = RuntimeEnvironment.getApplication() as MainApplication

    init {
        resetProcess()
        // The user allows notifications when asked, as the VPN consent is given
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    private val services = mutableMapOf<ComponentName, ServiceController<*>>()

    init {
        val remote = ComponentName(app, RemoteService::class.java)
        val binder = Robolectric.buildService(RemoteService::class.java).create().get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(remote, binder)
    }

    val controller = Robolectric.buildActivity(FlutterMainActivity::class.java).setup()
    val activity: FlutterMainActivity get() = controller.get()
    val dart = DartSide(activity.flutterEngine!!)

    /** Calls a channel as Dart does and waits for the reply. */
    fun call(method: String, arguments: Any? = null, channel: String = METHOD, timeoutMs: Long = 20_000): DartSide.Reply {
        val reply = dart.call(channel, method, arguments)
        pumpUntil(timeoutMs) { reply.done }
        check(reply.done) { "no reply to $channel $method" }
        return reply
    }

    /** Runs the main looper (its clock 50 ms a step) and the services until [done] or the timeout. */
    fun pumpUntil(timeoutMs: Long = 5_000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) pump()
    }

    fun pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        runServices()
        Thread.sleep(5)
    }

    /** Creates the services the app started and destroys the ones it stopped, as the system would. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val component = intent.component ?: continue
            if (component.className == TunService::class.java.name && component !in services) {
                services[component] = Robolectric.buildService(TunService::class.java, intent).create().startCommand(0, 1)
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component)?.destroy()
        }
        services.entries.removeAll { (it.value.get() as TunService).let { s -> shadowOf(s).isStoppedBySelf && run { it.value.destroy(); true } } }
    }

    fun tunService(): TunService? = services[ComponentName(app, TunService::class.java)]?.get() as TunService?

    fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        controller.pause().stop().destroy()
    }

    companion object {
        const val METHOD = "com.hiddify.app/method"

        /**
         * Robolectric gives each test a new Application but keeps the JVM's singletons: the state
         * a process starts with is set back here (no receiver registered, no service running, VPN
         * consent given).
         */
        fun resetProcess() {
            Remote.broadcasts.registered = false
            Remote.broadcasts._clashRunning.value = false
            Remote.broadcasts.receivers.clear()
            Remote.service.remote.set(null)
            StatusProvider.serviceRunning = false
            StatusProvider.currentProfile = null
            ShadowVpnService.setPrepareResult(null)
        }
    }
}
