package com.renbefen.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.service.remote.IRemoteServiceDelegate
import com.renbefen.app.util.sendBroadcastSelf

/** The background service the UI binds to: its binder serves IRemoteService. */
class RemoteService : Service() {
    private val binder by lazy { IRemoteServiceDelegate(ClashManager(this), ProfileManager(this)) }

    override fun onCreate() {
        super.onCreate()
        // A new service instance holds none of the earlier one's state: the UI reads it again.
        sendBroadcastSelf(Intent(Intents.ACTION_SERVICE_RECREATED))
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
