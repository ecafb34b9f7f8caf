/*
 * Carries a mode and DNS nameserver lists across a binder through Parcelizer; every field defaults
 * to null. Nested Dns fields are written inline after mode, in declaration order.
 */
package com.renbefen.app.core.model

import android.os.Parcel
import android.os.Parcelable
import com.renbefen.app.core.util.Parcelizer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Parcelizer ignores SerialName and writes by position. These names only matter to name-keyed
 * formats such as JSON.
 */
@Serializable
data class ConfigurationOverride(
    @SerialName("mode")
    var mode: TunnelState.Mode? = null,

    @SerialName("dns")
    val dns: Dns = Dns(),
) : Parcelable {
    /**
     * A nullable list takes a presence int and then its size and elements; for example, ["a"]
     * becomes 1, 1, "a", and null becomes a single 0.
     */
    @Serializable
    data class Dns(
        @SerialName("nameserver")
        var nameServer: List<String>? = null,

        @SerialName("default-nameserver")
        var defaultServer: List<String>? = null,

        @SerialName("proxy-server-nameserver")
        var proxyServerNameserver: List<String>? = null,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) = Parcelizer.encodeToParcel(serializer(), parcel, this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ConfigurationOverride> {
        /**
         * Reads fields in the order writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel) = Parcelizer.decodeFromParcel(serializer(), parcel)

        override fun newArray(size: Int) = arrayOfNulls<ConfigurationOverride>(size)
    }
}
