package com.renbefen.app.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.renbefen.app.core.util.common.Global

/**
 * Counts app starts that did not reach the UI's mark_boot_success; after [MAX_FAILURES] such
 * starts in a row the guard trips and lastGuardReason tells Dart why.
 */
object BootGuard {
    private const val MAX_FAILURES = 3

    val prefs: SharedPreferences
        get() = Global.application.getSharedPreferences("boot_guard", Context.MODE_PRIVATE)

    /** Why the guard tripped at this start, or null when it did not. */
    @Volatile
    var lastGuardReason: String? = null

    /** Called once per app start, before the UI comes up. */
    fun onAppStart() {
        val failures = prefs.getInt("failure_count", 0)
        lastGuardReason = if (failures >= MAX_FAILURES) {
            "boot_failed_${failures}_times"
        } else {
            null
        }
        prefs.edit().putInt("failure_count", failures + 1).apply()
    }

    /** The newest exit record of this package, or null (none, or before API 30). */
    fun getLastExitInfo(context: Context): ApplicationExitInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val am = context.getSystemService(ActivityManager::class.java) ?: return null
        return am.getHistoricalProcessExitReasons(context.packageName, 0, 1).firstOrNull()
    }
}
