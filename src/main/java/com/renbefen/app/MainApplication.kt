/*
 * Sets up every process: it stores the application in Global and installs crash capture. In the
 * main process only, whose name equals the package name, it runs the boot guard. It also counts
 * started activities there, so Callbacks kind 3 binds the remote service when the app becomes
 * visible and unbinds it when the app is hidden.
 */
package com.renbefen.app

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import com.renbefen.app.core.Callbacks
import com.renbefen.app.core.util.common.Global
import com.renbefen.app.util.BootGuard
import com.renbefen.app.util.CrashCapture
import com.renbefen.app.util.CrashExceptionHandler

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Global.application_ = this

        // getProcessName needs API 28. Before that the package name is assumed, so every process
        // counts as the main one.
        val processName = if (Build.VERSION.SDK_INT >= 28) getProcessName() else packageName
        installCrashCapture(processName)
        // A process whose name differs from the package name skips the boot guard and visibility
        // tracking.
        if (processName == packageName) {
            BootGuard.onAppStart()
            registerActivityLifecycleCallbacks(VisibilityCallbacks(Callbacks(3)))
        }
    }

    private fun installCrashCapture(processName: String) {
        // The flag stops a second call from wrapping the handler around itself.
        if (CrashCapture.installed) return
        CrashCapture.installed = true
        // If the package info cannot be read, the version fields keep their previous values.
        runCatching { packageManager.getPackageInfo(packageName, 0) }.getOrNull()?.let {
            CrashCapture.versionName = it.versionName.orEmpty()
            CrashCapture.versionCode = PackageInfoCompat.getLongVersionCode(it)
        }
        // The handler being replaced is captured first and passed into the new one.
        Thread.setDefaultUncaughtExceptionHandler(
            CrashExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), this, processName)
        )
        // Where the platform cannot redirect fd 2, the process keeps its own stderr.
        runCatching { CrashCapture.redirectStderr(this, processName) }
    }

    /** Tells [onVisible] when the first activity starts and when the last one stops. */
    private class VisibilityCallbacks(private val onVisible: (Boolean) -> Any?) : ActivityLifecycleCallbacks {
        /**
         * Counts activities between start and stop. Example: A starts (0 to 1, visible), B starts
         * (1 to 2), A stops (2 to 1), B stops (1 to 0, hidden).
         */
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
            // The post-increment compares the old value, so only the first start reports visible.
            if (started++ == 0) onVisible(true)
        }

        override fun onActivityStopped(activity: Activity) {
            // The pre-decrement compares the new value, so only the last stop reports hidden.
            if (--started == 0) onVisible(false)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

}
