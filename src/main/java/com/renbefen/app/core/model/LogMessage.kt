/*
 * Sends a core log line over a binder. Level travels as its ordinal, so writer and reader must
 * share one Level order.
 */
package com.renbefen.app.core.model

import android.os.Parcel
import android.os.Parcelable
import com.renbefen.app.core.util.Parcelizer
import kotlinx.serialization.Serializable

/** One log line of the core. */
@Serializable
data class LogMessage(
    val level: Level,
    val message: String,
    val time: Long,
) : Parcelable {
    /**
     * Debug is 0 and Error is 3 on the wire.
     */
    enum class Level {
        Debug, Info, Warning, Error,
    }

    /**
     * Written as level ordinal, message string, then time as a long.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = Parcelizer.encodeToParcel(serializer(), parcel, this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LogMessage> {
        override fun createFromParcel(parcel: Parcel) = Parcelizer.decodeFromParcel(serializer(), parcel)

        override fun newArray(size: Int) = arrayOfNulls<LogMessage>(size)
    }
}
