/*
 * Drives connect and disconnect the way Dart asks for them, through AppHost, and checks the
 * replies, the running flag, the stored settings and which TunService instance is live. Each test
 * gets a fresh host and a temporary profile file, and both are released in close. VPN consent is
 * played by setting a prepare intent, pumping until the activity launches it for result, then
 * feeding back OK or CANCELED. Calls that wait on consent use dart.call rather than host.call,
 * because host.call blocks until the reply, which only comes after the consent result.
 */
package com.renbefen.app.flutter

import android.app.Activity
import android.content.Intent
import com.renbefen.app.AppHost
import com.renbefen.app.service.RemoteService
import com.renbefen.app.service.StatusProvider
import com.renbefen.app.service.model.AccessControlMode
import com.renbefen.app.service.store.ServiceStore
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Connect and disconnect as the Dart side asks for them, with the system's parts played by Robolectric. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val host = AppHost()
    private val uuid = UUID.randomUUID()
    /**
     * A minimal profile named after the uuid, with one proxy "a" inside one select group "G";
     * startArgs points start at this file and picks that group and outbound.
     */
    private val download = File.createTempFile("$uuid", ".yaml").apply {
        writeText("proxies:\n  - {name: a, type: ss, server: 127.0.0.1, port: 9}\nproxy-groups:\n  - {name: G, type: select, proxies: [a]}\n")
    }
    private val startArgs = mapOf("path" to download.path, "profileId" to "$uuid", "groupTag" to "G", "outboundTag" to "a", "mode" to "global")

    @After
    fun close() {
        host.close()
        download.delete()
    }

    /**
     * Asks the method channel whether the service runs; a reply that is not a Boolean fails the
     * cast and the test.
     */
    private fun running() = host.call("service_running").value as Boolean

    @Test
    fun startAfterVpnConsentThenStop() {
        // A non-null prepare result makes start ask for consent by launching this intent for
        // result.
        ShadowVpnService.setPrepareResult(Intent("vpn-consent"))
        val reply = host.dart.call(AppHost.METHOD, "start", startArgs)
        host.pumpUntil { shadowOf(host.activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(host.activity).nextStartedActivityForResult.intent
        assertEquals("vpn-consent", consent.action)
        // Cleared before OK is delivered, so any later consent check finds consent already given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(host.activity).receiveResult(consent, Activity.RESULT_OK, null)
        host.pumpUntil(20_000) { reply.done }

        assertEquals(true, reply.value)
        assertTrue(running())
        // The profile is read only if a TunService exists, so a missing service yields null and
        // fails the comparison.
        assertEquals("$uuid", host.tunService()?.let { StatusProvider.currentProfile })
        assertEquals("global", ServiceStore(host.app).mode)

        assertEquals(true, host.call("stop").value)
        // Stop replies before the service is gone; pumping lets the stop reach runServices, which
        // destroys the controller.
        host.pumpUntil { !running() }
        assertEquals(false, running())
        assertNull(host.tunService())
    }

    @Test
    fun refusedConsentAndMissingProfileAreReplied() {
        // Both failures come back as reply values, not errors: first an id that is not a uuid,
        // then a valid uuid that has no config.
        assertEquals("profile id missing", host.call("start", mapOf("profileId" to "not-a-uuid")).value)
        val other = UUID.randomUUID()
        assertEquals("config missing for profile $other", host.call("start", mapOf("profileId" to "$other")).value)
        ShadowVpnService.setPrepareResult(Intent("vpn-consent"))
        val reply = host.dart.call(AppHost.METHOD, "start", startArgs)
        host.pumpUntil { shadowOf(host.activity).peekNextStartedActivityForResult() != null }
        // Refusing consent makes start reply with the denial text and leaves no service running.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        host.pumpUntil { reply.done }
        assertEquals("vpn permission denied", reply.value)
        assertEquals(false, running())
    }

    @Test
    fun restartAndAccessControlRestartTheRunningService() {
        assertEquals(true, host.call("start", startArgs).value)
        val first = host.tunService()
        // For this argument, change_options answers with an empty string.
        assertEquals("", host.call("change_options", mapOf("any" to 1)).value)

        assertEquals(true, host.call("restart").value)
        val second = host.tunService()
        // Restart stops the service and starts it again, so runServices builds a new TunService
        // instance.
        assertNotSame(first, second)
        assertTrue(running())

        val rules = mapOf("mode" to "include", "packages" to listOf("org.one", "org.two"))
        // "include" is stored as AcceptSelected with the package set. Because the service is
        // running, the change relaunches it and yields a third instance.
        assertNull(host.call("set_access_control", rules).value)
        assertEquals(AccessControlMode.AcceptSelected, ServiceStore(host.app).accessControlMode)
        assertEquals(setOf("org.one", "org.two"), ServiceStore(host.app).accessControlPackages)
        val third = host.tunService()
        assertNotSame(second, third)
        assertTrue(running())

        // Sending the same rules again keeps the running instance, so a relaunch happens only when
        // the rules change. A bare string in place of a map gives an error code instead.
        assertNull(host.call("set_access_control", rules).value)
        assertSame(third, host.tunService())
        assertEquals("set_access_control_failed", host.call("set_access_control", "include").errorCode)

        // A relaunch that the user refuses leaves the service down, and the caller is told.
        ShadowVpnService.setPrepareResult(Intent("vpn-consent"))
        // Switching to exclude needs a relaunch, which asks for consent again. Once refused, the
        // call fails with an error message instead of a value.
        val refused = host.dart.call(AppHost.METHOD, "set_access_control", mapOf("mode" to "exclude"))
        host.pumpUntil { shadowOf(host.activity).peekNextStartedActivityForResult() != null }
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        host.pumpUntil { refused.done }
        assertEquals("vpn permission denied", refused.errorMessage)
    }

    @Test
    fun serviceBroadcastsReachTheGroupAndModeStreams() {
        // Both streams are listened to before start, so events sent while starting are captured.
        host.call("listen", channel = "com.hiddify.app/groups")
        host.call("listen", channel = "com.hiddify.app/active-groups")
        assertEquals(true, host.call("start", startArgs).value)
        host.pumpUntil { host.dart.events("com.hiddify.app/groups").isNotEmpty() }
        val groups = host.dart.events("com.hiddify.app/groups").last() as List<*>
        assertTrue("G" in groups.map { (it as Map<*, *>)["tag"] })

        // switch_mode goes over the active-method channel; the new mode then appears as "Rule" on
        // the active-groups stream.
        assertEquals(true, host.call("switch_mode", "rule", channel = "com.hiddify.app/active-method").value)
        host.pumpUntil { "Rule" in host.dart.events("com.hiddify.app/active-groups") }
        assertTrue("Rule" in host.dart.events("com.hiddify.app/active-groups"))

        // A recreated background service makes the mode be read again.
        val before = host.dart.events("com.hiddify.app/active-groups").size
        // Building a new RemoteService plays the system recreating the background service, which
        // must push the current mode once more.
        Robolectric.buildService(RemoteService::class.java).create()
        host.pumpUntil { host.dart.events("com.hiddify.app/active-groups").size > before }
        assertEquals("Rule", host.dart.events("com.hiddify.app/active-groups").last())
    }
}
