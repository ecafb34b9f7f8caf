/*
 * Writes a Java crash report for each uncaught exception, then passes the exception on to the
 * wrapped handler.
 */
package com.renbefen.app.util

import android.content.Context
import android.os.Process
import kotlin.system.exitProcess

internal class CrashExceptionHandler(
    private val handler: Thread.UncaughtExceptionHandler?,
    private val context: Context,
    private val processName: String,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            CrashCapture.writeJavaCrash(context, processName, thread, throwable)
        } catch (_: Throwable) {
            // never mask the crash by failing to capture it
        }
        // With no wrapped handler, the process kills itself, and exitProcess(10) follows, so the
        // crash is never swallowed.
        handler?.uncaughtException(thread, throwable) ?: run {
            Process.killProcess(Process.myPid())
            @Suppress("KotlinExit")
            exitProcess(10)
        }
    }
}
