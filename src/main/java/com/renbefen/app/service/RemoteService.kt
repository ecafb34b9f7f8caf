package com.renbefen.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.renbefen.app.service.remote.IRemoteServiceDelegate

/** The background service the UI binds to: its binder serves IRemoteService. */
class RemoteService : Service() {
    private val binder by lazy { IRemoteServiceDelegate(ClashManager(this), ProfileManager(this)) }

    override fun onBind(intent: Intent?): IBinder = binder
}
