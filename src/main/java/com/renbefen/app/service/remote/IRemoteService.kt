package com.renbefen.app.service.remote

import android.os.IBinder

/** What the background service's binder gives: the proxy core and the profiles. */
interface IRemoteService {
    fun clash(): IClashManager
    fun profile(): IProfileManager

    object Stub {
        /** The client of the binder RemoteService returns from onBind. */
        fun asInterface(binder: IBinder): IRemoteService = IRemoteServiceProxy(binder)
    }
}
