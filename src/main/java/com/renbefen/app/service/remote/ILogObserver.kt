package com.renbefen.app.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.renbefen.app.core.model.LogMessage

/** Receives the core's log lines. */
fun interface ILogObserver {
    fun newItem(log: LogMessage)
}

private const val LOG_OBSERVER = "com.renbefen.app.service.remote.ILogObserver"

/** Serves a local observer to the remote side: code 1 carries one log line. */
class ILogObserverDelegate(private val observer: ILogObserver) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(LOG_OBSERVER)
        observer.newItem(LogMessage.createFromParcel(data))
        return true
    }
}

/** The remote side's view of an observer binder; each line is sent one-way. */
class ILogObserverProxy(private val remote: IBinder) : ILogObserver {
    override fun newItem(log: LogMessage) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(LOG_OBSERVER)
            log.writeToParcel(data, 0)
            remote.transact(1, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}
