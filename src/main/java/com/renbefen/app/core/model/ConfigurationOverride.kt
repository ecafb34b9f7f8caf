package com.renbefen.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationOverride(
    @SerialName("mode")
    var mode: TunnelState.Mode? = null,

    @SerialName("dns")
    val dns: Dns = Dns(),
) {
    @Serializable
    data class Dns(
        @SerialName("nameserver")
        var nameServer: List<String>? = null,

        @SerialName("default-nameserver")
        var defaultServer: List<String>? = null,

        @SerialName("proxy-server-nameserver")
        var proxyServerNameserver: List<String>? = null,
    )
}
