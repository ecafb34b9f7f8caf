package com.renbefen.app.flutter.handler

import android.app.Activity
import android.content.Intent
import android.os.Build
import java.util.Locale

/** Starts the first intent that resolves to a screen; false when none does or all fail. */
fun launchFirst(activity: Activity, vararg intents: Intent): Boolean {
    for (intent in intents) {
        if (intent.resolveActivity(activity.packageManager) == null) continue
        try {
            activity.startActivity(intent)
            return true
        } catch (e: Exception) {
            android.util.Log.w("A/MethodHandler", "[keep-alive] launch failed: $intent", e)
        }
    }
    return false
}

/** The device maker in lower case; Honor devices count as "huawei". */
fun getVendor(): String {
    val maker = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
    return if (maker == "honor") "huawei" else maker
}
