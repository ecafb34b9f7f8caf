/*
 * Serves the app's IClashManager calls by forwarding them to the Clash core object. Query,
 * health-check, provider and selector calls first go through core(), which loads the active
 * profile's processing directory. Override calls use Clash directly without that load. The two
 * calls that change an override then broadcast ACTION_OVERRIDE_CHANGED, limited to this package.
 */
package com.renbefen.app.service

import android.content.Context
import android.content.Intent
import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.ConfigurationOverride
import com.renbefen.app.core.model.Provider
import com.renbefen.app.core.model.ProviderList
import com.renbefen.app.core.model.ProxyGroup
import com.renbefen.app.core.model.ProxySort
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.core.model.UiConfiguration
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.core.util.common.constants.Permissions
import com.renbefen.app.service.remote.IClashManager
import com.renbefen.app.service.remote.ILogObserver
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.service.util.processingDir

/**
 * The service's IClashManager: each call goes to Clash, after the core has the active profile's
 * config.yaml (the core reloads it only when it is another profile or the file changed). A changed
 * override is broadcast, so the UI reads the mode again.
 */
class ClashManager(private val context: Context) : IClashManager {
    private val store = ServiceStore(context)

    private fun core(): Clash {
        // With no active profile nothing is loaded, and the call goes to the core with whatever it
        // already holds.
        val profile = store.activeProfile ?: return Clash
        val dir = context.processingDir.resolve(profile.toString())
        // A profile directory without config.yaml is skipped, and the call still reaches the core.
        if (dir.resolve("config.yaml").exists()) Clash.load(dir)
        return Clash
    }

    override fun queryTunnelState(): TunnelState = core().queryTunnelState()

    override fun queryTrafficTotal(): Long = core().queryTrafficTotal()

    override fun queryConfiguration(): UiConfiguration = core().queryConfiguration()

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): MutableList<String> {
        return core().queryGroupNames(excludeNotSelectable).toMutableList()
    }

    override fun queryProxyGroup(sort: ProxySort, name: String): ProxyGroup = core().queryGroup(name, sort)

    override fun queryProviders(): ProviderList = ProviderList(core().queryProviders())

    override suspend fun healthCheck(name: String) = core().healthCheck(name)

    override suspend fun updateProvider(type: Provider.Type, name: String) = core().updateProvider(type, name)

    override fun patchSelector(group: String, name: String): Boolean = core().patchSelector(group, name)

    override fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride = Clash.queryOverride(slot)

    override fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        Clash.patchOverride(slot, configuration)
        sendOverrideChanged()
    }

    override fun clearOverride(slot: Clash.OverrideSlot) {
        Clash.clearOverride(slot)
        sendOverrideChanged()
    }

    private fun sendOverrideChanged() {
        // setPackage keeps delivery inside this app, and only receivers holding
        // RECEIVE_SELF_BROADCASTS get the intent.
        val intent = Intent(Intents.ACTION_OVERRIDE_CHANGED).setPackage(context.packageName)
        context.sendBroadcast(intent, Permissions.RECEIVE_SELF_BROADCASTS)
    }

    override fun setLogObserver(logObserver: ILogObserver?) {
        // A null observer hands null to subscribeLogcat; otherwise each item the core emits is
        // forwarded to the observer's newItem.
        Clash.subscribeLogcat(logObserver?.let { observer -> { observer.newItem(it) } })
    }
}
