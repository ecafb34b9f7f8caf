/*
 * Calls on the proxy core that the background service implements. IClashManagerDelegate maps each
 * call to a transaction code, sending enums as ordinals and booleans as ints.
 */
package com.renbefen.app.service.remote

import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.ConfigurationOverride
import com.renbefen.app.core.model.Provider
import com.renbefen.app.core.model.ProviderList
import com.renbefen.app.core.model.ProxyGroup
import com.renbefen.app.core.model.ProxySort
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.core.model.UiConfiguration

/** The proxy core's calls, served by the background service and reached over a Binder. */
interface IClashManager {
    fun queryTunnelState(): TunnelState
    fun queryTrafficTotal(): Long
    fun queryConfiguration(): UiConfiguration
    /**
     * Sent as an int; any nonzero value means true.
     */
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): MutableList<String>
    fun queryProxyGroup(sort: ProxySort, name: String): ProxyGroup
    fun queryProviders(): ProviderList
    /**
     * The delegate runs this inside runBlocking, so the binder thread waits until it returns.
     */
    suspend fun healthCheck(name: String)
    suspend fun updateProvider(type: Provider.Type, name: String)
    /**
     * Travels back as 1 for true and 0 for false.
     */
    fun patchSelector(group: String, name: String): Boolean
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)
    fun clearOverride(slot: Clash.OverrideSlot)
    /**
     * Null is sent as a 0 flag with no binder; the delegate then passes null to the
     * implementation.
     */
    fun setLogObserver(logObserver: ILogObserver?)
}
