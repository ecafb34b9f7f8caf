/*
 * Handles the parse-config call by reading path, tempPath and profileId from the argument map and
 * passing them, with result, to writeProfileConfig on the IO dispatcher. Any failure on the way
 * there is answered with its message.
 */
package com.renbefen.app.flutter.handler

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MethodHandler.parseConfigCall(result: MethodChannel.Result, call: MethodCall) {
    runCatching {
        // A non-map argument throws ClassCastException here, and its message becomes the reply.
        val args = call.arguments as Map<*, *>
        val path = (args["path"] as String?).orEmpty()
        val tempPath = (args["tempPath"] as String?).orEmpty()
        val profileId = (args["profileId"] as String?)?.trim()

        Log.e("A/MethodHandler", "是否需要更新：$tempPath " + "内核配置加载\uFFFD?url:$path")
        withContext(Dispatchers.IO) {
            // tempPath is the source file; path becomes validatedPath, the optional second copy,
            // which is skipped when blank.
            writeProfileConfig(profileId, path, tempPath, result)
        }
    }.onFailure { result.success(it.message ?: "invalid config") }
}
