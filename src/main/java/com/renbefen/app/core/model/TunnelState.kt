/*
 * Parcels the tunnel mode. The parcel carries the ordinal, while the lowercase SerialName applies
 * only to name-based formats.
 */
package com.renbefen.app.core.model

import android.os.Parcel
import android.os.Parcelable
import com.renbefen.app.core.util.Parcelizer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TunnelState(
    val mode: Mode,
) : Parcelable {
    /**
     * Ordinals: Direct 0, Global 1, Rule 2; JSON instead reads "direct", "global" or "rule".
     */
    @Serializable
    enum class Mode {
        @SerialName("direct")
        Direct,

        @SerialName("global")
        Global,

        @SerialName("rule")
        Rule,
    }

    /**
     * The whole state is a single int, the mode's ordinal.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = Parcelizer.encodeToParcel(serializer(), parcel, this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TunnelState> {
        override fun createFromParcel(parcel: Parcel) = Parcelizer.decodeFromParcel(serializer(), parcel)

        override fun newArray(size: Int) = arrayOfNulls<TunnelState>(size)
    }
}
