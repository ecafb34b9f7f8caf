package com.renbefen.app.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * A part of the proxy service that runs while the service does; the receivers it registers are
 * unregistered when it ends.
 */
abstract class Module(val service: Service) {
    val receivers = mutableListOf<BroadcastReceiver>()

    abstract suspend fun run()

    suspend fun execute() {
        try {
            run()
        } finally {
            withContext(NonCancellable) {
                receivers.forEach { runCatching { service.unregisterReceiver(it) } }
                receivers.clear()
            }
        }
    }
}

/** Registers a receiver of the app's own permission-protected broadcasts on every API level. */
fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, permission: String?) {
    if (Build.VERSION.SDK_INT >= 33) {
        context.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_EXPORTED)
    } else {
        context.registerReceiver(receiver, filter, permission, null)
    }
}
