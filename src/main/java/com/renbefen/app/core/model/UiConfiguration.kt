/*
 * Parcels mode, port and LAN flag in that order. A null mixedPort is written as a single 0 with no
 * port value.
 */
package com.renbefen.app.core.model

import android.os.Parcel
import android.os.Parcelable
import com.renbefen.app.core.util.Parcelizer
import kotlinx.serialization.Serializable

/** The loaded profile's settings as the core applies them. */
@Serializable
data class UiConfiguration(
    val mode: TunnelState.Mode,
    val mixedPort: Int?,
    val allowLan: Boolean,
) : Parcelable {
    /**
     * Example: mode Rule, port 7890, allowLan false becomes 2, 1, 7890, 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = Parcelizer.encodeToParcel(serializer(), parcel, this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UiConfiguration> {
        override fun createFromParcel(parcel: Parcel) = Parcelizer.decodeFromParcel(serializer(), parcel)

        override fun newArray(size: Int) = arrayOfNulls<UiConfiguration>(size)
    }
}
