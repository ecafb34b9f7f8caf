package com.renbefen.app.core.model

import android.os.Parcel
import com.renbefen.app.service.remote.createListFromParcelSlice
import kotlinx.serialization.Serializable

/** A proxy group: its type, its members and the member now in use. */
@Serializable
data class ProxyGroup(
    val type: Proxy.Type,
    val proxies: List<Proxy>,
    val now: String,
) {
    /** The members as read from a reply, fetched in slices from the binder the reply carries. */
    class SliceProxyList(parcel: Parcel) : List<Proxy> by createListFromParcelSlice(20, parcel, Proxy.CREATOR)
}
