package com.renbefen.app.flutter.handler

import android.content.Context
import android.os.Build
import android.util.Log
import com.renbefen.app.util.CrashCapture
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bridges the crash-capture store to the `com.hiddify.app/diagnostics` method channel.
 *
 * Each call runs its work on the IO dispatcher and answers through the channel result.
 */
class DiagnosticsChannel(
    private val context: Context,
    private val scope: CoroutineScope,
) : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.hiddify.app/diagnostics").apply {
            setMethodCallHandler(this@DiagnosticsChannel)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "collect_crash_reports" -> scope.launch {
                respond(result) {
                    collectCrashReports(context)
                }
            }
            // Deletes the acknowledged crash report files and advances the native-exit watermark.
            "ack_crash_reports" -> scope.launch {
                respond(result) {
                    val ids = call.argument<List<String>>("ids") ?: emptyList()
                    // Dart integers can arrive as Integer or Long, so the value is read as Number
                    // and widened.
                    val exitWatermark = call.argument<Number>("exitWatermark")?.toLong()
                    val dir = CrashCapture.reportDir(context)
                    // Ids that do not match SAFE_NAME are skipped without error, so only plain
                    // names are ever joined to the report directory.
                    ids.forEach { id ->
                        if (!CrashCapture.SAFE_NAME.matches(id)) return@forEach
                        val file = File(dir, id)
                        // Missing files and directories are ignored; a failed delete does not
                        // change the reply.
                        if (file.isFile) file.delete()
                    }
                    // A null, zero or negative watermark leaves the stored value untouched.
                    if (exitWatermark != null && exitWatermark > 0L) {
                        val prefs = context.getSharedPreferences("crash_reports", Context.MODE_PRIVATE)
                        // Forward-only: the watermark never moves backward.
                        if (exitWatermark > prefs.getLong("exit_watermark", 0L)) {
                            prefs.edit().putLong("exit_watermark", exitWatermark).apply()
                        }
                    }
                    // The reply is true even when no file was deleted.
                    true
                }
            }
            "collect_native_logs" -> scope.launch {
                respond(result) {
                    collectNativeLogs(call)
                }
            }
            else -> result.notImplemented()
        }
    }

    private suspend fun respond(result: MethodChannel.Result, block: () -> Any?) {
        // runCatching turns any exception from the block into a "diagnostics_failed" channel
        // error, so a failure never escapes into the launched coroutine.
        withContext(Dispatchers.IO) { runCatching(block) }
            .onSuccess { result.success(it) }
            .onFailure { error ->
                Log.w("ClashMetaForAndroid", "A/DiagnosticsChannel failed", error)
                result.error("diagnostics_failed", error.message, null)
            }
    }

    /**
     * The crash reports on file (Java crashes as written, stderr logs of dead processes as their
     * crash excerpt) and, from API 30, the process exit records newer than the acknowledged
     * watermark. Report ids and the exits' timestamps are what ack_crash_reports takes back.
     */
    private fun collectCrashReports(context: Context): Map<String, Any?> {
        val dir = CrashCapture.reportDir(context)
        CrashCapture.rotateDeadProcessLogs(context, dir)
        CrashCapture.prune(dir)
        val reports = dir.listFiles().orEmpty()
            .filter { it.isFile && CrashCapture.SAFE_NAME.matches(it.name) }
            .sortedByDescending { it.lastModified() }
            .mapNotNull { file ->
                when {
                    file.name.endsWith(".json") -> mapOf("id" to file.name, "kind" to "java", "content" to file.readText())
                    file.name.endsWith(".pending") -> CrashCapture.readCrashExcerpt(file)?.let {
                        mapOf("id" to file.name, "kind" to "native", "content" to it)
                    }
                    else -> null
                }
            }
        val watermark = context.getSharedPreferences("crash_reports", Context.MODE_PRIVATE).getLong("exit_watermark", 0L)
        val exits = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) CrashCapture.exitInfos(context, watermark) else emptyList()
        return mapOf("reports" to reports, "exits" to exits)
    }

    /**
     * The last maxLines (default 2000) lines of the app's log: from logcat where it can be run,
     * without the per-connection lines and HTTP dumps; otherwise from the stderr logs on file.
     */
    private fun collectNativeLogs(call: MethodCall): Map<String, Any?> {
        val maxLines = call.argument<Number>("maxLines")?.toInt() ?: 2000
        val logcat = CrashCapture.runLogcat(listOf("logcat", "-d", "-v", "threadtime", "-t", maxLines.toString()))
        if (logcat != null) {
            val lines = logcat.lineSequence().filter { line ->
                val message = CrashCapture.THREADTIME.find(line)?.groupValues?.get(3) ?: return@filter false
                !CrashCapture.CONNECTION_LOG.containsMatchIn(message) && !CrashCapture.HTTP_DUMP.containsMatchIn(message)
            }
            return mapOf("source" to "logcat", "log" to lines.joinToString("\n"))
        }
        val files = CrashCapture.reportDir(context).listFiles().orEmpty()
            .filter { it.isFile && it.name.startsWith("stderr-") }
            .sortedBy { it.lastModified() }
        val lines = files.flatMap { file -> listOf("== ${file.name}") + file.readLines() }.takeLast(maxLines)
        return mapOf("source" to "stderr", "log" to lines.joinToString("\n"))
    }
}
