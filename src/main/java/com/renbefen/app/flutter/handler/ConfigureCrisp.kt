package com.renbefen.app.flutter.handler

import im.crisp.client.external.Crisp
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Configures Crisp with the website id passed from Dart and stores it; when the stored
// id differs, the chat session is reset first. A failure is answered as an error.
fun configureCrisp(handler: MethodHandler, result: MethodChannel.Result, call: MethodCall) {
    kotlin.runCatching {
        val id = (call.arguments as String)
        val prefs = handler.activity.getSharedPreferences("crisp", 0)
        val saved = (prefs.getString("website_id", "") ?: "").trim()
        // An empty stored id, as on first run, never counts as a change; both sides are trimmed.
        val changed = saved.length > 0 && saved != id.trim()
        val activity = handler.activity
        if (changed) {
            android.util.Log.i("A/MethodHandler", "[crisp-trace] website id changed, resetting session")
            // A failed reset does not stop configuring.
            kotlin.runCatching { Crisp.resetChatSession(activity) }
        }
        Crisp.configure(activity, id)
        // Saved only after configure succeeds.
        prefs.edit().putString("website_id", id).apply()
        result.success(true)
    }.onFailure { result.error("config_customer_failed", it.message, null) }
}
