package com.renbefen.app.remote

import com.renbefen.app.core.util.common.Global

/** The app's view of its background service: the bound binder and the service's broadcasts. */
object Remote {
    val broadcasts = Broadcasts(Global.application)

    val service = Service(Global.application) {
        com.renbefen.app.core.util.common.log.Log.w("RemoteService crashed")
    }
}
