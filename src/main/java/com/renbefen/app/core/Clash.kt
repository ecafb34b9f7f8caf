/*
 * Stores and loads per-slot configuration overrides through the native bridge as JSON.
 * patchOverride cleans the DNS name server list and may fill in default servers. It then
 * serializes the whole override and passes it to Bridge under the slot's ordinal. queryOverride
 * reads that JSON back and returns a blank override whenever reading or decoding fails.
 */
package com.renbefen.app.core

import com.renbefen.app.core.bridge.Bridge
import com.renbefen.app.core.model.ConfigurationOverride
import com.renbefen.app.core.model.LogMessage
import com.renbefen.app.core.model.Provider
import com.renbefen.app.core.model.ProxyGroup
import com.renbefen.app.core.model.ProxySort
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.core.model.UiConfiguration
import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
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
        val dns = configurationOverride.dns

        // Example: a list holding only blank strings trims to empty and is replaced by the
        // fallback list, so nameServer is never empty after this step.
        val nameServer = (dns.nameServer ?: listOf())
            .map(String::trim)
            .filter(String::isNotEmpty)
            .ifEmpty { DnsFallbackServers }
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
            dns.defaultServer = DnsFallbackServers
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

    fun clearOverride(slot: OverrideSlot) {
        Bridge.nativeClearOverride(slot.ordinal)
    }

    /** Closes the core's open connections; the answer starts with "panic=" when the core failed. */
    fun resetConnections(): String? {
        return Bridge.nativeReset()
    }

    /** Loads the profile in [dir] (its config.yaml) into the core. */
    fun load(dir: File) {
        Bridge.nativeLoad(dir.absolutePath)
    }

    fun queryTunnelState(): TunnelState {
        return ConfigurationOverrideJson.decodeFromString(TunnelState.serializer(), Bridge.nativeQueryTunnelState())
    }

    fun queryTrafficTotal(): Long {
        return Bridge.nativeQueryTrafficTotal()
    }

    fun queryConfiguration(): UiConfiguration {
        return ConfigurationOverrideJson.decodeFromString(UiConfiguration.serializer(), Bridge.nativeQueryConfiguration())
    }

    fun queryGroupNames(excludeNotSelectable: Boolean): List<String> {
        return ConfigurationOverrideJson.decodeFromString(
            ListSerializer(String.serializer()),
            Bridge.nativeQueryGroupNames(excludeNotSelectable)
        )
    }

    fun queryGroup(name: String, sort: ProxySort): ProxyGroup {
        return ConfigurationOverrideJson.decodeFromString(ProxyGroup.serializer(), Bridge.nativeQueryGroup(name, sort.name))
    }

    fun queryProviders(): List<Provider> {
        return ConfigurationOverrideJson.decodeFromString(
            ListSerializer(Provider.serializer()),
            Bridge.nativeQueryProviders()
        )
    }

    fun patchSelector(group: String, name: String): Boolean {
        return Bridge.nativePatchSelector(group, name)
    }

    suspend fun healthCheck(name: String) {
        withContext(Dispatchers.IO) { Bridge.nativeHealthCheck(name) }
    }

    suspend fun updateProvider(type: Provider.Type, name: String) {
        withContext(Dispatchers.IO) { Bridge.nativeUpdateProvider(type.name, name) }
    }

    /** Passes each log line of the core to [observer]; null stops them. */
    fun subscribeLogcat(observer: ((LogMessage) -> Unit)?) {
        Bridge.nativeSubscribeLogcat(observer?.let {
            { level, message ->
                val logLevel = when (level) {
                    "debug" -> LogMessage.Level.Debug
                    "warning" -> LogMessage.Level.Warning
                    "error" -> LogMessage.Level.Error
                    else -> LogMessage.Level.Info
                }
                it(LogMessage(logLevel, message, System.currentTimeMillis()))
            }
        })
    }
}
