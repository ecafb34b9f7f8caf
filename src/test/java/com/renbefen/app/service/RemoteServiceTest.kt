/*
 * Calls IClashManager through a binder taken from a Robolectric-created RemoteService and wrapped
 * by IRemoteServiceProxy, so each query crosses the same remote interface the app uses. setUp
 * clears every override slot and binds a fresh service per test. activate writes a profile with a
 * dead and a live proxy, an HTTP proxy provider, a file rule provider and two groups, then records
 * it as active through ServiceStore. The tests check the query results, real delay measurement,
 * selector patching, provider fetching and session overrides, and tearDown stops the loopback
 * listeners.
 */
package com.renbefen.app.service

import android.content.Intent
import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.ConfigurationOverride
import com.renbefen.app.core.model.LogMessage
import com.renbefen.app.core.model.Provider
import com.renbefen.app.core.model.Proxy
import com.renbefen.app.core.model.ProxySort
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.core.model.UiConfiguration
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.service.remote.IClashManager
import com.renbefen.app.service.remote.IRemoteServiceProxy
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.service.util.processingDir
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A13: the IClashManager calls through IClashManagerProxy bound to RemoteService's binder. */
@RunWith(RobolectricTestRunner::class)
class RemoteServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val listeners = Listeners()
    private lateinit var clash: IClashManager

    @Before
    fun setUp() {
        // Overrides are cleared before binding so a session mode left by another test cannot
        // change the mode these queries report.
        Clash.OverrideSlot.values().forEach(Clash::clearOverride)
        val binder = Robolectric.buildService(RemoteService::class.java).create().get().onBind(Intent())
        clash = IRemoteServiceProxy(binder).clash()
    }

    @After
    fun tearDown() = listeners.close()

    /**
     * By default the provider URL is a loopback port-1 address. Only the provider-update test
     * passes a live one.
     */
    private fun activate(providerUrl: String = "http://127.0.0.1:1/none"): UUID {
        val uuid = UUID.randomUUID()
        val dir = context.processingDir.resolve("$uuid").apply { mkdirs() }
        dir.resolve("config.yaml").writeText(
            """
            mode: rule
            mixed-port: 7890
            allow-lan: true
            proxies:
              - {name: down, type: vmess, server: 127.0.0.1, port: ${listeners.closedPort()}}
              - {name: up, type: ss, server: 127.0.0.1, port: ${listeners.proxy()}}
            proxy-providers:
              extra: {type: http, url: "$providerUrl", path: ./providers/extra.yaml}
            rule-providers:
              ads: {type: file, behavior: domain, path: ./providers/ads.yaml}
            proxy-groups:
              - {name: Proxy, type: select, proxies: [down, up, auto], use: [extra]}
              - {name: auto, type: url-test, proxies: [up, down], timeout: 2000}
            """.trimIndent()
        )
        // Storing the UUID as the active profile is what makes the bound service answer from this
        // config.
        ServiceStore(context).activeProfile = uuid
        return uuid
    }

    @Test
    fun queriesAnswerFromTheActiveProfile() {
        activate()
        assertEquals(TunnelState.Mode.Rule, clash.queryTunnelState().mode)
        assertEquals(UiConfiguration(TunnelState.Mode.Rule, 7890, true), clash.queryConfiguration())
        assertEquals(listOf("Proxy", "auto"), clash.queryProxyGroupNames(false))
        // With true only Proxy is listed, with false both groups are.
        assertEquals(listOf("Proxy"), clash.queryProxyGroupNames(true))

        val group = clash.queryProxyGroup(ProxySort.Default, "Proxy")
        assertEquals(Proxy.Type.Selector, group.type)
        assertEquals(listOf("down", "up", "auto"), group.proxies.map { it.name })
        assertEquals(listOf(Proxy.Type.Vmess, Proxy.Type.Shadowsocks, Proxy.Type.URLTest), group.proxies.map { it.type })
        // A select group with no patch reports its first member, down.
        assertEquals("down", group.now)
        // ProxySort.Title orders members by name: auto, down, up.
        assertEquals(listOf("auto", "down", "up"), clash.queryProxyGroup(ProxySort.Title, "Proxy").proxies.map { it.name })
    }

    @Test
    fun healthCheckTimesRealConnectionsAndSelectionFollows() {
        activate()
        val logs = mutableListOf<LogMessage>()
        clash.setLogObserver { logs += it }

        // healthCheck suspends until the probes finish, so runBlocking waits for the measured
        // delays before the queries that follow.
        runBlocking { clash.healthCheck("auto") }

        // ProxySort.Delay puts the measured up first and down, left at delay 0, last. The url-test
        // group then selects up.
        val auto = clash.queryProxyGroup(ProxySort.Delay, "auto")
        assertEquals("up", auto.now)
        assertEquals(listOf("up", "down"), auto.proxies.map { it.name })
        assertTrue(auto.proxies[0].delay > 0)
        assertEquals(0, auto.proxies[1].delay)
        // After the health check the core reports a positive traffic total.
        assertTrue(clash.queryTrafficTotal() > 0)

        // patchSelector succeeds only for a member of a select group. An unknown proxy returns
        // false, and so does patching the url-test group auto.
        assertTrue(clash.patchSelector("Proxy", "up"))
        assertFalse(clash.patchSelector("Proxy", "elsewhere"))
        assertFalse(clash.patchSelector("auto", "down"))
        assertEquals("up", clash.queryProxyGroup(ProxySort.Default, "Proxy").now)
        // A successful selection is logged as "<group> selects <proxy>" to the observer.
        assertTrue(logs.any { it.message == "Proxy selects up" })

        // Once the observer is cleared, later selections reach nothing, so "Proxy selects down"
        // never appears.
        clash.setLogObserver(null)
        clash.patchSelector("Proxy", "down")
        assertFalse(logs.any { it.message == "Proxy selects down" })
    }

    @Test
    fun unknownGroupFailsAcrossTheBinder() {
        activate()
        // The failure crosses the binder as an IllegalArgumentException that keeps its message.
        val error = runCatching { runBlocking { clash.healthCheck("missing") } }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertEquals("group not found: missing", error!!.message)
    }

    @Test
    fun providerUpdateFetchesItsProxiesIntoTheGroups() {
        val port = listeners.proxy()
        // The provider file serves one trojan proxy that points at a live loopback listener.
        val url = listeners.http("/extra.yaml", "proxies:\n  - {name: extra1, type: trojan, server: 127.0.0.1, port: $port}\n")
        val uuid = activate(url)

        val before = clash.queryProviders()
        // Providers list the proxy provider before the rule provider with vehicles HTTP and File,
        // and updatedAt stays 0 until a fetch.
        assertEquals(listOf("extra" to Provider.Type.Proxy, "ads" to Provider.Type.Rule), before.map { it.name to it.type })
        assertEquals(listOf(Provider.VehicleType.HTTP, Provider.VehicleType.File), before.map { it.vehicleType })
        assertEquals(0L, before[0].updatedAt)

        // The update fetches the provider URL, so updatedAt turns positive. The ./providers path
        // resolves under the profile's directory, and extra1 is appended after the group's own
        // proxies, where it can be selected.
        runBlocking { clash.updateProvider(Provider.Type.Proxy, "extra") }

        assertTrue(clash.queryProviders()[0].updatedAt > 0)
        assertTrue(context.processingDir.resolve("$uuid/providers/extra.yaml").exists())
        assertEquals("extra1", clash.queryProxyGroup(ProxySort.Default, "Proxy").proxies.last().name)
        assertTrue(clash.patchSelector("Proxy", "extra1"))
    }

    @Test
    fun sessionOverrideDecidesTheModeUntilCleared() {
        activate()
        val override = ConfigurationOverride(mode = TunnelState.Mode.Global)
        // Only the nameserver is set, to show which DNS fields the stored override fills in on its
        // own.
        override.dns.nameServer = listOf("tls://dns.example")
        clash.patchOverride(Clash.OverrideSlot.Session, override)

        val stored = clash.queryOverride(Clash.OverrideSlot.Session)
        assertEquals(TunnelState.Mode.Global, stored.mode)
        assertEquals(listOf("tls://dns.example"), stored.dns.nameServer)
        // The default servers come back as Clash.DnsFallbackServers, while proxyServerNameserver
        // stays null.
        assertEquals(Clash.DnsFallbackServers, stored.dns.defaultServer)
        assertEquals(null, stored.dns.proxyServerNameserver)
        assertEquals(TunnelState.Mode.Global, clash.queryTunnelState().mode)
        // Patching an override broadcasts ACTION_OVERRIDE_CHANGED, and Global mode adds a GLOBAL
        // group ahead of the profile's groups that accepts auto.
        assertEquals(Intents.ACTION_OVERRIDE_CHANGED, shadowOf(context).broadcastIntents.last().action)
        assertEquals(listOf("GLOBAL", "Proxy", "auto"), clash.queryProxyGroupNames(false))
        assertTrue(clash.patchSelector("GLOBAL", "auto"))

        // Clearing the slot drops the mode back to null, and the tunnel returns to the profile's
        // own rule mode.
        clash.clearOverride(Clash.OverrideSlot.Session)
        assertEquals(null, clash.queryOverride(Clash.OverrideSlot.Session).mode)
        assertEquals(TunnelState.Mode.Rule, clash.queryTunnelState().mode)
    }
}
