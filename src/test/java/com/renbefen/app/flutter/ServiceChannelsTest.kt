/*
 * Drives the Flutter method-channel handlers under Robolectric, the way the Dart side calls them.
 * Each test writes a config for a fresh UUID into the processing directory and marks it active in
 * ServiceStore. It then sends calls through AppHost and checks the reply together with the state
 * left in Clash, the store and the profile files. The init block resets the process and clears
 * every override slot before a new AppHost is built, so no session mode or selection carries over
 * between tests. Listeners supplies a dead port and a live proxy so delay tests see real
 * connections, and tearDown closes both host and listeners.
 */
package com.renbefen.app.flutter

import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import com.renbefen.app.AppHost
import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.ProxySort
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.flutter.handler.MethodHandler
import com.renbefen.app.flutter.handler.ProfileSwitch
import com.renbefen.app.flutter.handler.updateProfileCall
import com.renbefen.app.service.Listeners
import com.renbefen.app.service.data.Database
import com.renbefen.app.service.data.Imported
import com.renbefen.app.service.model.Profile
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.service.util.processingDir
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A8-A11 as the Dart side calls them: profiles, selection, delay test and mode over the app's channels. */
@RunWith(RobolectricTestRunner::class)
class ServiceChannelsTest {
    private val listeners = Listeners()
    private val host: AppHost
    private val store: ServiceStore

    /**
     * The order is required: the process reset and clearing every override slot happen before
     * AppHost is constructed. The store wraps the same app the host exposes, so values the
     * handlers persist can be read back through it.
     */
    init {
        AppHost.resetProcess()
        Clash.OverrideSlot.values().forEach(Clash::clearOverride)
        host = AppHost()
        store = ServiceStore(host.app)
    }

    @After
    fun tearDown() {
        host.close()
        listeners.close()
    }

    /**
     * Two proxies: "down" points at a port nothing listens on and "up" at a live proxy. Proxy
     * selects among them plus the url-test group auto. mkdirs is needed because writeText does not
     * create the profile directory.
     */
    private fun activate(): UUID {
        val uuid = UUID.randomUUID()
        host.app.processingDir.resolve("$uuid").apply { mkdirs() }.resolve("config.yaml").writeText(
            """
            proxies:
              - {name: down, type: vmess, server: 127.0.0.1, port: ${listeners.closedPort()}}
              - {name: up, type: ss, server: 127.0.0.1, port: ${listeners.proxy()}}
            proxy-groups:
              - {name: Proxy, type: select, proxies: [down, up, auto]}
              - {name: auto, type: url-test, proxies: [down, up], timeout: 2000}
            """.trimIndent()
        )
        store.activeProfile = uuid
        return uuid
    }

    /**
     * Keeps every reply in arrival order in one list: successes by value, errors by code only, and
     * notImplemented as that literal string.
     */
    private class Recorder : MethodChannel.Result {
        val replies = mutableListOf<Any?>()
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
        override fun notImplemented() { replies += "notImplemented" }
    }

    @Test
    fun selectOutboundChoosesAProxyOfTheGroupOnly() {
        activate()
        // A member of the group replies true, moves the core's current selection and persists the
        // group and proxy names in the store.
        assertEquals(true, host.call("select_outbound", mapOf("groupTag" to "Proxy", "outboundTag" to "up")).value)
        assertEquals("up", Clash.queryGroup("Proxy", ProxySort.Default).now)
        assertEquals("Proxy" to "up", store.groupName to store.proxyName)

        // An outboundTag outside the group replies false and leaves the earlier choice "up" in
        // place.
        assertEquals(false, host.call("select_outbound", mapOf("groupTag" to "Proxy", "outboundTag" to "nowhere")).value)
        assertEquals("up", Clash.queryGroup("Proxy", ProxySort.Default).now)
    }

    @Test
    fun urlTestMeasuresTheGroupsProxies() {
        activate()
        // Only up answers, so auto settles on it with a positive delay, while the unreachable down
        // keeps delay 0.
        assertEquals(true, host.call("url_test", mapOf("groupTag" to "auto")).value)
        val auto = Clash.queryGroup("auto", ProxySort.Default)
        assertEquals("up", auto.now)
        assertTrue(auto.proxies.single { it.name == "up" }.delay > 0)
        assertEquals(0, auto.proxies.single { it.name == "down" }.delay)

        // An unknown group comes back as an error with code url_test_failed, not as false.
        assertEquals("url_test_failed", host.call("url_test", mapOf("groupTag" to "missing")).errorCode)
    }

    @Test
    fun switchModeChangesTheSessionModeAndTheActiveGroupsStreamSendsIt() {
        activate()
        // The test subscribes to the active-groups stream and pumps before switching, so the mode
        // change is emitted to a live listener.
        val events = "com.hiddify.app/active-groups"
        host.dart.listen(events)
        host.pump()

        // The third argument routes the call to the active-method channel, and the bare string
        // "global" becomes the session override mode and the store's mode.
        assertEquals(true, host.call("switch_mode", "global", "com.hiddify.app/active-method").value)
        assertEquals(TunnelState.Mode.Global, Clash.queryOverride(Clash.OverrideSlot.Session).mode)
        assertEquals("global", store.mode)
        // Events arrive asynchronously, so the host is pumped until the stream has carried the new
        // mode.
        host.pumpUntil { "global" in host.dart.events(events) }
        assertTrue("global" in host.dart.events(events))

        // "direct" maps to Rule in the session override, and the stream reports it as "Rule".
        assertEquals(true, host.call("switch_mode", "direct", "com.hiddify.app/active-method").value)
        assertEquals(TunnelState.Mode.Rule, Clash.queryOverride(Clash.OverrideSlot.Session).mode)
        host.pumpUntil { "Rule" in host.dart.events(events) }
        assertTrue("Rule" in host.dart.events(events))
        // A non-string argument is answered with the error code switch_mode_failed.
        assertEquals("switch_mode_failed", host.call("switch_mode", 1, "com.hiddify.app/active-method").errorCode)
    }

    @Test
    fun parseConfigWritesTheProfilesConfigAndItsSecondCopy() {
        val uuid = UUID.randomUUID()
        val temp = File(host.app.cacheDir, "download.yaml").apply { writeText("mode: rule\n") }
        val copy = File(host.app.filesDir, "profiles/$uuid.yaml")
        // tempPath is the downloaded file, path receives the second copy, and profileId names the
        // processing directory.
        val args = mapOf("profileId" to "$uuid", "tempPath" to temp.path, "path" to copy.path)

        // An empty string is the success reply: the config is copied and a providers directory is
        // created beside it.
        assertEquals("", host.call("parse_config", args).value)
        assertEquals("mode: rule\n", host.app.processingDir.resolve("$uuid/config.yaml").readText())
        assertTrue(host.app.processingDir.resolve("$uuid/providers").isDirectory)
        assertEquals("mode: rule\n", copy.readText())

        // A profileId that is not a UUID is answered with the message "profile id missing" as a
        // normal value, not as an error.
        val unnamed = mapOf("profileId" to "x", "tempPath" to temp.path, "path" to "")
        assertEquals("profile id missing", host.call("parse_config", unnamed).value)
        // Passing a bare path instead of the argument map also yields a non-empty failure message.
        assertNotEquals("", host.call("parse_config", temp.path).value)
    }

    @Test
    fun profileSwitchAndUpdate() = runBlocking {
        val first = activate()
        val handler = MethodHandler(host.activity, host.activity.lifecycleScope)
        val second = UUID.randomUUID()
        val result = Recorder()

        // Switching twice to the same id replies "1" and then "0", so only the first call changes
        // the active profile.
        ProfileSwitch(handler, "$second", result)()
        ProfileSwitch(handler, "$second", result)()
        assertEquals(listOf<Any?>("1", "0"), result.replies)
        assertEquals(second, store.activeProfile)
        // The new profile gets an empty config.yaml, while the first profile's config is left
        // untouched.
        assertEquals(0L, host.app.processingDir.resolve("$second/config.yaml").length())
        assertTrue(host.app.processingDir.resolve("$first/config.yaml").length() > 0)

        // The subscription-userinfo header carries the traffic and expiry numbers that the update
        // stores on the row.
        val url = listeners.http("/sub", "mode: global\n", mapOf("subscription-userinfo" to "upload=1; download=2; total=3; expire=4"))
        val database = Room.databaseBuilder(host.app, Database::class.java, "profiles").build()
        // The row is inserted with zero numbers, so the later copy comparison shows exactly what
        // the update wrote.
        val profile = Imported(second, "sub", Profile.Type.Url, url, 0, 0, 0, 0, 0, 0)
        database.openImportedDao().insert(profile)

        // With the profile's uuid string the reply is "". With a null argument the reply is a
        // non-empty message.
        handler.updateProfileCall(result, MethodCall("update", "$second"))
        assertEquals("", result.replies.last())
        handler.updateProfileCall(result, MethodCall("update", null))
        assertNotEquals("", result.replies.last())
        // The update replaced the config with the fetched body and copied 1, 2, 3 and 4 from the
        // header into the row.
        assertEquals("mode: global\n", host.app.processingDir.resolve("$second/config.yaml").readText())
        assertEquals(profile.copy(upload = 1, download = 2, total = 3, expire = 4), database.openImportedDao().queryByUUID(second))
        database.close()
    }
}
