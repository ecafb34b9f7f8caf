/*
 * Reads a group tag from the Dart arguments and runs healthCheck on it inside withClash, under a
 * shared mutex. While the check runs, a coroutine on the handler's scope sends Event.UrlTest to
 * the activity. That coroutine is stopped in finally, and one last event follows so the UI sees
 * the finished state. Cancellation is reported to Dart and then rethrown; any other failure is
 * answered as url_test_failed.
 */
package com.renbefen.app.flutter.handler

import android.util.Log
import com.renbefen.app.BaseActivity.Event
import com.renbefen.app.util.withClash
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

// Runs a health check on the given proxy group, serialized by urlTestLock.
internal suspend fun urlTestCall(handler: MethodHandler, result: MethodChannel.Result, call: MethodCall) {
    val urlTestLock = MethodHandler.urlTestLock
    // A missing map or missing groupTag gives an empty group name instead of failing.
    val groupName = (call.arguments as? Map<*, *>)?.get("groupTag") as String? ?: ""
    runCatching {
        android.util.Log.i("A/MethodHandler", "[vpn-trace] url_test start group=$groupName")
        withClash {
            urlTestLock.withLock {
                Log.i("A/MethodHandler", "[vpn-trace] url_test invoking healthCheck group=$groupName")
                // Keeps notifying the UI every 500 ms while the health check runs
                val progressPusher = handler.scope.launch {
                    while (true) {
                        delay(500)
                        handler.activity.events.trySend(Event.UrlTest)
                    }
                }
                try {
                    healthCheck(groupName)
                } finally {
                    // Cancelling here, even when healthCheck throws, ends the endless loop so it
                    // does not outlive this call.
                    progressPusher.cancel()
                }
                handler.activity.events.trySend(Event.UrlTest)
            }
        }
        android.util.Log.i("A/MethodHandler", "[vpn-trace] url_test done group=$groupName")
        result.success(true)
    }.onFailure { e ->
        if (e is CancellationException) {
            runCatching { result.error("url_test_cancelled", e.message, null) }
            // Rethrown so the calling coroutine still sees the cancellation.
            throw e
        }
        android.util.Log.w("A/MethodHandler", "[vpn-trace] url_test failed group=$groupName", e)
        result.error("url_test_failed", e.message ?: e.javaClass.simpleName, null)
    }
}
