/*
 * Dispatches codes 1 to 13 to one IClashManager each and turns any Exception into an exception
 * reply that the client's readException rethrows. Lists that can grow large, such as a group's
 * proxies and the providers, are not flattened into the reply; writeListToParcelSlice writes a
 * size and a binder that the client pulls from in slices. Enums travel as ordinals, so both sides
 * must share the same enum order.
 */
package com.renbefen.app.service.remote

import android.os.Binder
import android.os.Parcel
import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.ConfigurationOverride
import com.renbefen.app.core.model.Provider
import com.renbefen.app.core.model.ProxySort
import kotlinx.coroutines.runBlocking

/**
 * Service side of IClashManager: reads each transaction in the order IClashManagerProxy writes it,
 * calls [impl] and writes the reply (exception header first, then the payload).
 */
class IClashManagerDelegate(private val impl: IClashManager) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Other codes and one-way calls, which have no reply parcel, go to Binder's default
        // handling.
        if (code !in 1..13 || reply == null) return super.onTransact(code, data, reply, flags)
        // The caller must have written DESCRIPTOR as its interface token.
        data.enforceInterface(DESCRIPTOR)
        try {
            when (code) {
                // writeNoException runs only after impl returns, so when impl throws, the reply
                // holds nothing before the catch writes the failure.
                1 -> impl.queryTunnelState().let { reply.writeNoException(); it.writeToParcel(reply, 0) }
                2 -> impl.queryTrafficTotal().let { reply.writeNoException(); reply.writeLong(it) }
                3 -> impl.queryProxyGroupNames(data.readInt() != 0).let { names ->
                    reply.writeNoException()
                    reply.writeInt(names.size)
                    names.forEach(reply::writeString)
                }
                4 -> {
                    val name = data.readString()!!
                    // The name is read before the sort ordinal, matching the write order. An
                    // ordinal outside values() throws ArrayIndexOutOfBoundsException, which
                    // writeFailure sends as an IllegalStateException.
                    val group = impl.queryProxyGroup(ProxySort.values()[data.readInt()], name)
                    reply.writeNoException()
                    reply.writeInt(group.type.ordinal)
                    writeListToParcelSlice(reply, group.proxies, 0)
                    // The reader must take the type ordinal, then the sliced list, then this
                    // string.
                    reply.writeString(group.now)
                }
                5 -> impl.queryConfiguration().let { reply.writeNoException(); it.writeToParcel(reply, 0) }
                6 -> impl.queryProviders().let { reply.writeNoException(); writeListToParcelSlice(reply, it, 0) }
                7 -> impl.patchSelector(data.readString()!!, data.readString()!!).let {
                    reply.writeNoException()
                    reply.writeInt(if (it) 1 else 0)
                }
                8 -> data.readString()!!.let { runBlocking { impl.healthCheck(it) }; reply.writeNoException() }
                9 -> {
                    val type = Provider.Type.values()[data.readInt()]
                    val name = data.readString()!!
                    runBlocking { impl.updateProvider(type, name) }
                    reply.writeNoException()
                }
                10 -> impl.queryOverride(Clash.OverrideSlot.values()[data.readInt()]).let {
                    reply.writeNoException()
                    it.writeToParcel(reply, 0)
                }
                11 -> {
                    val slot = Clash.OverrideSlot.values()[data.readInt()]
                    // The override's parcel follows the slot ordinal in the same data parcel.
                    impl.patchOverride(slot, ConfigurationOverride.createFromParcel(data))
                    reply.writeNoException()
                }
                12 -> impl.clearOverride(Clash.OverrideSlot.values()[data.readInt()]).also { reply.writeNoException() }
                13 -> {
                    // A 0 flag means no observer. Otherwise the binder is wrapped so that log
                    // lines go back to the caller as one-way transactions.
                    val observer = if (data.readInt() != 0) ILogObserverProxy(data.readStrongBinder()) else null
                    impl.setLogObserver(observer)
                    reply.writeNoException()
                }
            }
        } catch (e: Exception) {
            // Only Exception is caught; an Error propagates out of onTransact.
            reply.writeFailure(e)
        }
        // Returns true even after a failure, since the failure is carried in the reply.
        return true
    }

    companion object {
        /**
         * Must equal the interface token the client writes.
         */
        const val DESCRIPTOR = "com.renbefen.app.service.remote.IClashManager"
    }
}

/** Writes [e] as the reply's exception; kinds a Parcel cannot carry go as IllegalStateException. */
internal fun Parcel.writeFailure(e: Exception) {
    // For example, an IOException with message "x" goes out as IllegalStateException("x"), with
    // the IOException as its cause; with a null message, the class name "java.io.IOException"
    // becomes the message.
    writeException(
        when (e) {
            is IllegalArgumentException, is IllegalStateException, is UnsupportedOperationException,
            is SecurityException, is NullPointerException -> e
            else -> IllegalStateException(e.message ?: e.javaClass.name, e)
        }
    )
}
