package com.renbefen.app.remote

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.renbefen.app.service.remote.IRemoteService

/** The binding to RemoteService: [remote] holds its binder while bound. */
class Service(val context: Context, val crashed: () -> Unit) {
    val remote = Resource<IRemoteService>()

    /** The bound service; reading it while unbound throws. */
    val remoteService: IRemoteService
        get() = checkNotNull(remote.current) { "remote service not bound" }

    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            remote.set(service?.let(IRemoteService.Stub::asInterface))
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            remote.set(null)
            crashed()
        }
    }
}
