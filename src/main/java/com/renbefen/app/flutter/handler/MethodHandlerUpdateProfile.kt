package com.renbefen.app.flutter.handler

import android.util.Log
import com.renbefen.app.util.withProfile
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * Fetches the profile [id] again through the background service's IProfileManager. Replies "" on
 * success, otherwise the failure's message, as writeProfileConfig does.
 */
internal suspend fun MethodHandler.updateProfile(id: String, result: MethodChannel.Result) {
    val err = try {
        withProfile { update(UUID.fromString(id.trim())) }
        ""
    } catch (e: Exception) {
        Log.w("A/MethodHandler", e)
        e.message ?: "update failed"
    }
    result.success(err)
}
