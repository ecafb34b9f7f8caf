/*
 * Stops the service with reason method_stop only when it is running, and replies true in both
 * cases.
 */
package com.renbefen.app.flutter.handler

import com.renbefen.app.util.stopClashService
import io.flutter.plugin.common.MethodChannel

internal fun MethodHandler.stopCall(result: MethodChannel.Result) {
    runCatching {
        if (isServiceRunningNow()) {
            stopClashService(activity,"method_stop")
        }
        result.success(true)
    }
}
