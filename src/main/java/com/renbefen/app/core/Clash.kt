/*
 * Stores and loads per-slot configuration overrides through the native bridge as JSON.
 * patchOverride cleans the DNS name server list and may fill in default servers. It then
 * serializes the whole override and passes it to Bridge under the slot's ordinal. queryOverride
 * reads that JSON back and returns a blank override whenever reading or decoding fails.
 */
package com.renbefen.app.core

import com.renbefen.app.core.bridge.Bridge
import com.renbefen.app.core.model.ConfigurationOverride
import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.Json

object Clash {
    enum class OverrideSlot {
        Persist, Session,
    }

    /**
     * Used twice: as the name server list when none remain after trimming, and as the default
     * servers when the fallback applies.
     */
    val DnsFallbackServers = listOf("119.29.29.29", "223.5.5.5")

    /**
     * Ignoring unknown keys lets decoding succeed when stored JSON carries fields
     * ConfigurationOverride does not declare.
     */
    val ConfigurationOverrideJson = Json { ignoreUnknownKeys = true }

    fun patchOverride(slot: OverrideSlot, configurationOverride: ConfigurationOverride) {
        val fallbackServers = DnsFallbackServers

        val dns = configurationOverride.dns

        // Example: a list holding only blank strings trims to empty and is replaced by the
        // fallback list, so nameServer is never empty after this step.
        val nameServer = (dns.nameServer ?: listOf())
            .map(String::trim)
            .filter(String::isNotEmpty)
            .ifEmpty { fallbackServers }
        dns.nameServer = nameServer

        val hasDefaultNameServer = dns.defaultServer.isNullOrEmpty().not()
        val hasFallback = dns.proxyServerNameserver.isNullOrEmpty().not()

        // Only when every name server is a https/tls URL whose host is a name other than localhost
        val shouldApplyFallback = !hasDefaultNameServer &&
            !hasFallback &&
            nameServer.isNotEmpty() &&
            nameServer.all { rawServer ->
                val uri = runCatching { URI(rawServer) }.getOrNull() ?: return@all false
                // An unparsable string fails the check, as does a null scheme; the lower-casing
                // lets "TLS" pass.
                if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("https", "tls")) {
                    return@all false
                }
                val host = uri.host
                // A host made only of digits and dots has no letter, so such IP hosts do not
                // trigger the fallback.
                host != null && host.any(Character::isLetter) && host != "localhost"
            }

        // Defaults are set only when none were given and no proxy name server exists, so
        // configured values are never overwritten.
        if (shouldApplyFallback) {
            dns.defaultServer = fallbackServers
        }

        Bridge.nativeWriteOverride(
            slot.ordinal,
            ConfigurationOverrideJson.encodeToString(ConfigurationOverride.serializer(), configurationOverride)
        )
    }

    fun queryOverride(slot: OverrideSlot): ConfigurationOverride {
        return try {
            ConfigurationOverrideJson.decodeFromString(
                ConfigurationOverride.serializer(),
                Bridge.nativeReadOverride(slot.ordinal)
            )
        } catch (e: Exception) {
            ConfigurationOverride()
        }
    }
}
