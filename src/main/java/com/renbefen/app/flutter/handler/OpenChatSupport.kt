/*
 * Opens the Crisp chat screen from the handler's activity and replies true to Dart.
 */
package com.renbefen.app.flutter.handler

import android.content.Intent
import im.crisp.client.external.ChatActivity
import io.flutter.plugin.common.MethodChannel

internal suspend fun openChatSupport(handler: MethodHandler, result: MethodChannel.Result) {
    kotlin.runCatching {
        val activity = handler.activity
        activity.startActivity(Intent(activity, ChatActivity::class.java))
        // Runs only if startActivity returned without throwing.
        result.success(true)
    }
}
