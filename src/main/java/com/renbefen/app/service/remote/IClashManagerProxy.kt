/*
 * Client-side Binder proxy that turns each IClashManager call into a transaction on the remote
 * IBinder. Each method writes the interface token first, then its arguments in a fixed order, then
 * waits for the reply: a blocking transact, or suspendTransact for healthCheck and updateProvider.
 * reply.readException runs before any result is read. Both parcels are recycled in finally,
 * whether or not the call fails. The transaction code and the order of writes and reads in each
 * method must match the receiving side for the same code, because parcels carry no field names.
 */
package com.renbefen.app.service.remote

import android.os.IBinder
import android.os.Parcel

import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.ConfigurationOverride
import com.renbefen.app.core.model.Provider
import com.renbefen.app.core.model.Proxy
import com.renbefen.app.core.model.ProxyGroup
import com.renbefen.app.core.model.ProxyGroup.SliceProxyList
import com.renbefen.app.core.model.ProxySort
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.core.model.UiConfiguration
import com.renbefen.app.core.util.Parcelizer.ParcelDecoder

import java.util.ArrayList

/**
 * Holds only the remote binder and no other state, so calls are independent of each other and this
 * class needs no call order.
 */
class IClashManagerProxy(val remote: IBinder) : IClashManager {
    override fun queryTunnelState(): TunnelState {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            // Flags 0 makes this a two-way call, so reply is filled by the time transact returns.
            remote.transact(1, data, reply, 0)

            // If the remote side reported an exception, this rethrows it here, and the deserialize
            // below never runs on an error reply.
            reply.readException()

            // Decodes the state with its serializer, starting at the reply's current read
            // position, which is just past the exception header.
            TunnelState.CREATOR.serializer().deserialize(ParcelDecoder(reply, 0))
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryTrafficTotal(): Long {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            remote.transact(2, data, reply, 0)

            reply.readException()

            reply.readLong()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryConfiguration(): UiConfiguration {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            // Codes are not in method order here: this call uses 5 and queryProxyGroupNames uses
            // 3, so match each code to its method and not to its position in the file.
            remote.transact(5, data, reply, 0)

            reply.readException()

            UiConfiguration.CREATOR.serializer()
                .deserialize(ParcelDecoder(reply, 0))
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): MutableList<String> {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            // The flag is sent as an int, 1 for true and 0 for false.
            data.writeInt(if (excludeNotSelectable) 1 else 0)

            remote.transact(3, data, reply, 0)

            reply.readException()

            // The reply is length-prefixed: a count of 3 means exactly three readString calls
            // follow. A negative count makes the ArrayList constructor throw
            // IllegalArgumentException before any string is read.
            val len = reply.readInt()
            val list = ArrayList<String>(len)
            for (i in 0 until len) {
                list.add(reply.readString())
            }
            list
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryProxyGroup(sort: ProxySort, name: String): ProxyGroup {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")
            // The name goes before the sort ordinal, so the receiver must read the string first.
            data.writeString(name)
            // The sort is sent by ordinal, so ProxySort must declare its constants in the same
            // order on both sides; the third constant travels as 2.
            data.writeInt(sort.ordinal)
            remote.transact(4, data, reply, 0)
            reply.readException()

            // Kotlin evaluates arguments left to right, so the reply is read as a type ordinal,
            // then the sliced proxy list, then a string. Reordering these arguments would misread
            // the reply.
            ProxyGroup(Proxy.Type.values()[reply.readInt()], SliceProxyList(reply), reply.readString())
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryProviders(): com.renbefen.app.core.model.ProviderList {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")
            remote.transact(6, data, reply, 0)
            reply.readException()

            // Providers are rebuilt through createListFromParcelSlice using Provider.CREATOR, and
            // the result is wrapped in a ProviderList.
            com.renbefen.app.core.model.ProviderList(createListFromParcelSlice(20, reply, Provider.CREATOR))
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun healthCheck(name: String) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            data.writeString(name)

            // This is awaited as a suspending call. If the coroutine is cancelled or the call
            // throws, finally still recycles both parcels.
            remote.suspendTransact(8, data, reply)

            // No result is read, so this call succeeds exactly when the remote side reports no
            // exception.
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override suspend fun updateProvider(type: Provider.Type, name: String) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            // The provider type goes by ordinal ahead of the name, so Provider.Type order and this
            // write order must both match the receiver.
            data.writeInt(type.ordinal)
            data.writeString(name)

            remote.suspendTransact(9, data, reply)

            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun patchSelector(group: String, name: String): Boolean {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            data.writeString(group)

            data.writeString(name)

            remote.transact(7, data, reply, 0)

            reply.readException()

            // Any nonzero int from the remote side counts as true, and only 0 counts as false.
            reply.readInt() != 0
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        return try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")
            // The slot is sent by ordinal, so Clash.OverrideSlot order must agree on both sides;
            // the same encoding is used by patchOverride and clearOverride.
            data.writeInt(slot.ordinal)

            remote.transact(10, data, reply, 0)

            reply.readException()

            ConfigurationOverride.CREATOR.serializer()
                .deserialize(ParcelDecoder(reply, 0))
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            data.writeInt(slot.ordinal)
            // The override is written into the same parcel directly after the slot ordinal, with
            // flags 0.
            configuration.writeToParcel(data, 0)

            remote.transact(11, data, reply, 0)

            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun clearOverride(slot: Clash.OverrideSlot) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")
            data.writeInt(slot.ordinal)

            remote.transact(12, data, reply, 0)

            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    override fun setLogObserver(logObserver: ILogObserver?) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()

        try {
            data.writeInterfaceToken("com.renbefen.app.service.remote.IClashManager")

            // A leading 1 or 0 marks whether a binder follows, which lets the remote side tell a
            // cleared observer apart from a set one.
            if (logObserver != null) {
                data.writeInt(1)
                // Local observers are wrapped so the remote side can call back into them
                data.writeStrongBinder(if (logObserver is IBinder) logObserver
                    else ILogObserverDelegate(logObserver))
            } else {
                data.writeInt(0)
            }

            // The reply carries nothing but the exception header, which is checked next.
            remote.transact(13, data, reply, 0)

            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
