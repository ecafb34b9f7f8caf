/*
 * Runs a profile update on the IO dispatcher for the id given as the call's argument;
 * updateProfile receives the result and replies.
 */
package com.renbefen.app.flutter.handler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MethodHandler.updateProfileCall(result: MethodChannel.Result, call: MethodCall) {
    runCatching {
        // A non-String argument throws here and is answered through onFailure with its message.
        val id = call.arguments as String
        withContext(Dispatchers.IO) {
            runCatching {
                updateProfile(id, result)
            }
        }
    }.onFailure { result.success(it.message ?: "update failed") }
}
