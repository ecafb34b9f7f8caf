/*
 * Splits the service binder in two levels. RemoteService's root binder answers code 1 or 2 with a
 * child binder, and IRemoteServiceProxy wraps the child in IClashManagerProxy or
 * IProfileManagerProxy. A profile update crosses as the uuid string. The client waits for it on
 * Dispatchers.IO, and the service runs the suspend update under runBlocking, so the reply comes
 * only when the update has finished or failed.
 */
package com.renbefen.app.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Each constant must match on both sides of its binder.
 */
private const val REMOTE_SERVICE = "com.renbefen.app.service.remote.IRemoteService"
private const val PROFILE_MANAGER = "com.renbefen.app.service.remote.IProfileManager"

/** Service side of IRemoteService: code 1 gives the IClashManager binder, code 2 the IProfileManager one. */
class IRemoteServiceDelegate(clash: IClashManager, profile: IProfileManager) : Binder() {
    /**
     * The child binders are created once per delegate, so repeated queries return the same binder
     * objects.
     */
    private val clashBinder = IClashManagerDelegate(clash)
    private val profileBinder = IProfileManagerDelegate(profile)

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Codes other than 1 and 2, and one-way calls, go to Binder's default handling.
        if (code !in 1..2 || reply == null) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(REMOTE_SERVICE)
        reply.writeNoException()
        reply.writeStrongBinder(if (code == 1) clashBinder else profileBinder)
        return true
    }
}

/** Client side of IRemoteService over the binder the service returns from onBind. */
class IRemoteServiceProxy(private val remote: IBinder) : IRemoteService {
    /**
     * Each call makes a new transaction and a new proxy object.
     */
    override fun clash(): IClashManager = IClashManagerProxy(query(1))

    override fun profile(): IProfileManager = IProfileManagerProxy(query(2))

    private fun query(code: Int): IBinder {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(REMOTE_SERVICE)
            remote.transact(code, data, reply, 0)
            // Rethrows an exception the service wrote, before the binder is read.
            reply.readException()
            reply.readStrongBinder()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

/** Service side of IProfileManager: code 1 updates the profile whose id follows. */
class IProfileManagerDelegate(private val impl: IProfileManager) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1 || reply == null) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(PROFILE_MANAGER)
        try {
            // A null or malformed string throws here, inside the try, so the client receives it as
            // an exception through writeFailure.
            val uuid = UUID.fromString(data.readString())
            // Holds the binder thread until the update completes.
            runBlocking { impl.update(uuid) }
            reply.writeNoException()
        } catch (e: Exception) {
            reply.writeFailure(e)
        }
        return true
    }
}

/** Client side of IProfileManager. */
class IProfileManagerProxy(private val remote: IBinder) : IProfileManager {
    override suspend fun update(uuid: UUID) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(PROFILE_MANAGER)
            data.writeString(uuid.toString())
            // The blocking transaction runs on Dispatchers.IO, not on the caller's thread.
            remote.suspendTransact(1, data, reply)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
