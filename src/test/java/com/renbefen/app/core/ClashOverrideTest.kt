/*
 * Checks how DNS overrides written to a slot come back when queried. Name servers are trimmed and
 * blanks dropped, and an empty list is replaced by the fallback list. Default servers are filled
 * in only under narrow conditions, and slots stay separate. Every case goes through roundTrip,
 * which writes a Global-mode override to the Session slot and reads it back.
 */
package com.renbefen.app.core

import com.renbefen.app.core.bridge.Bridge
import com.renbefen.app.core.model.ConfigurationOverride
import com.renbefen.app.core.model.TunnelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClashOverrideTest {
    /**
     * Sets the three DNS lists on a fresh override, patches it into the Session slot and queries
     * it again. It asserts that the mode survived and returns only the DNS part, so callers assert
     * on what was normalised.
     */
    private fun roundTrip(
        nameServer: List<String>?,
        defaultServer: List<String>? = null,
        proxyServer: List<String>? = null,
    ): ConfigurationOverride.Dns {
        val override = ConfigurationOverride(mode = TunnelState.Mode.Global)
        override.dns.nameServer = nameServer
        override.dns.defaultServer = defaultServer
        override.dns.proxyServerNameserver = proxyServer
        Clash.patchOverride(Clash.OverrideSlot.Session, override)
        val read = Clash.queryOverride(Clash.OverrideSlot.Session)
        assertEquals(TunnelState.Mode.Global, read.mode)
        return read.dns
    }

    @Test
    fun patchThenQueryTrimsNameServersAndDropsBlanks() {
        val dns = roundTrip(listOf(" 1.1.1.1 ", "", "   ", "8.8.8.8"))
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), dns.nameServer)
        assertNull(dns.defaultServer)
    }

    @Test
    fun noNameServerLeftGivesTheFallbackList() {
        assertEquals(Clash.DnsFallbackServers, roundTrip(listOf(" ", "")).nameServer)
        assertEquals(Clash.DnsFallbackServers, roundTrip(null).nameServer)
    }

    @Test
    fun defaultServersFilledOnlyForEncryptedServersWithHostNames() {
        val encrypted = listOf("https://dns.example.com/dns-query", "TLS://dot.example.net")
        // Both entries are https or tls servers named by host, and no default or proxy servers are
        // given, so the read-back defaultServer holds the fallback list.
        assertEquals(Clash.DnsFallbackServers, roundTrip(encrypted).defaultServer)

        // Each of these leaves defaultServer null: an IP literal host, localhost, a plain udp
        // server mixed in, or an entry that is not a URI.
        assertNull(roundTrip(listOf("https://1.2.3.4/dns-query")).defaultServer)
        assertNull(roundTrip(listOf("tls://localhost")).defaultServer)
        assertNull(roundTrip(encrypted + "udp://dns.example.com").defaultServer)
        assertNull(roundTrip(encrypted + "not a uri").defaultServer)

        // A default list given by the caller is kept as given, and any proxy-server name server
        // prevents the fill.
        assertEquals(listOf("9.9.9.9"), roundTrip(encrypted, defaultServer = listOf("9.9.9.9")).defaultServer)
        assertNull(roundTrip(encrypted, proxyServer = listOf("1.1.1.1")).defaultServer)
    }

    @Test
    fun slotsAreKeptApartAndUndecodableTextReadsBlank() {
        roundTrip(listOf("1.1.1.1"))
        // Puts undecodable text straight into the Persist slot through the bridge, bypassing
        // patchOverride, so the query must fall back to an empty override.
        Bridge.nativeWriteOverride(Clash.OverrideSlot.Persist.ordinal, "{not json")
        assertEquals(ConfigurationOverride(), Clash.queryOverride(Clash.OverrideSlot.Persist))
        assertEquals(listOf("1.1.1.1"), Clash.queryOverride(Clash.OverrideSlot.Session).dns.nameServer)
    }
}
