/*
 * Parcels a provider's name, kinds and update time. Both enums are written as ordinals, so their
 * constant order is part of the format.
 */
package com.renbefen.app.core.model

import android.os.Parcel
import android.os.Parcelable
import com.renbefen.app.core.util.Parcelizer
import kotlinx.serialization.Serializable

/** A proxy or rule provider of the profile, with the time of its last update. */
@Serializable
data class Provider(
    val name: String,
    val type: Type,
    val vehicleType: VehicleType,
    val updatedAt: Long,
) : Parcelable {
    /**
     * Proxy is 0 and Rule is 1 on the wire.
     */
    enum class Type {
        Proxy, Rule,
    }

    /**
     * HTTP is 0 and File is 1 on the wire.
     */
    enum class VehicleType {
        HTTP, File,
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = Parcelizer.encodeToParcel(serializer(), parcel, this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Provider> {
        override fun createFromParcel(parcel: Parcel) = Parcelizer.decodeFromParcel(serializer(), parcel)

        override fun newArray(size: Int) = arrayOfNulls<Provider>(size)
    }
}
