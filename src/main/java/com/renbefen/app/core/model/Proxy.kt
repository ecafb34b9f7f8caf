/*
 * Parcels one proxy entry as name, type ordinal and delay. Adding or reordering Type constants
 * changes which type an ordinal means.
 */
package com.renbefen.app.core.model

import android.os.Parcel
import android.os.Parcelable
import com.renbefen.app.core.util.Parcelizer
import kotlinx.serialization.Serializable

/** One proxy or proxy group as a member of a group; a delay of 0 means none measured. */
@Serializable
data class Proxy(
    val name: String,
    val type: Type,
    val delay: Int,
) : Parcelable {
    /**
     * Twenty constants, so ordinals run from 0 (Direct) to 19 (Unknown).
     */
    enum class Type {
        Direct, Reject, Shadowsocks, ShadowsocksR, Snell, Socks5, Http, Vmess, Vless, Trojan,
        Hysteria, Hysteria2, Tuic, WireGuard, Relay, Selector, Fallback, URLTest, LoadBalance, Unknown,
    }

    /**
     * Written as a string, an int ordinal and an int delay.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = Parcelizer.encodeToParcel(serializer(), parcel, this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Proxy> {
        override fun createFromParcel(parcel: Parcel) = Parcelizer.decodeFromParcel(serializer(), parcel)

        override fun newArray(size: Int) = arrayOfNulls<Proxy>(size)
    }
}
