package com.renbefen.app

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import com.renbefen.app.core.util.common.Global
import com.renbefen.app.util.BootGuard
import com.renbefen.app.util.CrashCapture
import com.renbefen.app.util.CrashExceptionHandler

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Global.application_ = this

        val processName = if (Build.VERSION.SDK_INT >= 28) getProcessName() else packageName
        installCrashCapture(processName)
        if (processName == packageName) {
            BootGuard.onAppStart()
        }
    }

    private fun installCrashCapture(processName: String) {
        if (CrashCapture.installed) return
        CrashCapture.installed = true
        runCatching { packageManager.getPackageInfo(packageName, 0) }.getOrNull()?.let {
            CrashCapture.versionName = it.versionName.orEmpty()
            CrashCapture.versionCode = PackageInfoCompat.getLongVersionCode(it)
        }
        Thread.setDefaultUncaughtExceptionHandler(
            CrashExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), this, processName)
        )
        // Where the platform cannot redirect fd 2, the process keeps its own stderr.
        runCatching { CrashCapture.redirectStderr(this, processName) }
    }
}
