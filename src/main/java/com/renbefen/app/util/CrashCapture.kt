package com.renbefen.app.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.system.Os
import androidx.annotation.RequiresApi

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.nio.channels.Channels
import java.util.regex.Pattern

import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import kotlin.text.Regex

import org.json.JSONObject

object CrashCapture {

    val SAFE_NAME = Regex("^[A-Za-z0-9._-]+$")
    /**
     * Anchored with ^, so containsMatchIn only matches at the start of a line.
     */
    val CRASH_LINE = Regex("^(panic: |fatal error: |unexpected signal|SIG[A-Z]+: )")
    /**
     * Threadtime layout: date, time, pid, tid, level, then "tag: message". Group 1 is the level, 2
     * the tag, 3 the message.
     */
    val THREADTIME = Regex("^\\S+\\s+\\S+\\s+\\d+\\s+\\d+\\s+([VDIWEF])\\s+(.*?)\\s*:\\s?(.*)$")
    val CONNECTION_LOG = Regex("\\[(TCP|UDP|DNS)\\]")
    val HTTP_DUMP = Regex("^[╔╗╚╝╟╠╣║═─│┌└]")
    private const val MAX_LOGCAT_BYTES = 8 * 1024 * 1024
    private const val MAX_STDERR_FILE_BYTES = 8 * 1024 * 1024
    private const val MAX_REPORT_FILES = 20
    private const val MAX_REPORT_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000
    private const val MIN_TMP_AGE_MILLIS = 60_000L

    @Volatile
    var installed = false
    var versionName = ""
    var versionCode = 0L
    var stderrStream: FileOutputStream? = null

    /**
     * Redirects this process's stderr (fd 2) into `stderr-<suffix>.log`. A non-empty log left
     * by an earlier run is first moved aside as a `.pending` report.
     */
    fun redirectStderr(context: Context, processName: String) {
        val dir = reportDir(context)
        val sanitized = logSuffix(processName)
        val live = File(dir, "stderr-$sanitized.log")
        if (live.exists() && live.length() > 0) {
            val renamed = File(
                dir,
                "stderr-$sanitized-${live.lastModified()}.pending",
            )
            // If the rename fails, the old log is deleted, so its content never mixes with this
            // run's output.
            if (!live.renameTo(renamed)) {
                live.delete()
            }
        }
        // Runs after the rename, so the new `.pending` file counts toward the age and count
        // limits.
        prune(dir)
        // Opened with append false, which truncates the file. Whatever it held has already been
        // moved aside or deleted above.
        val out = FileOutputStream(live, false)
        // After this, output that native code and the runtime write to fd 2 lands in the file, and
        // the stream is held in stderrStream.
        Os.dup2(out.fd, 2)
        stderrStream = out
    }

    fun reportDir(context: Context): File = File(context.filesDir, "crash_reports").also { it.mkdirs() }

    /**
     * Exit records of this package newer than [since], newest first, as plain maps.
     * ANR records also carry the (size-limited) trace.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun exitInfos(context: Context, since: Long): List<Map<String, Any?>> {
        val am = context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // pid 0 and maxNum 0 request records for every process of the package, with no count
        // limit.
        return am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
            .filter { it.timestamp > since }
            .sortedByDescending { it.timestamp }
            .map { info ->
                mapOf(
                    "timestamp" to info.timestamp,
                    "process" to info.processName,
                    "pid" to info.pid,
                    "reason_code" to info.reason,
                    "reason" to when (val reason = info.reason) {
                        // Codes with no name here are reported as "REASON_<code>".
                        0 -> "UNKNOWN"
                        1 -> "EXIT_SELF"
                        2 -> "SIGNALED"
                        3 -> "LOW_MEMORY"
                        4 -> "CRASH"
                        5 -> "CRASH_NATIVE"
                        6 -> "ANR"
                        7 -> "INITIALIZATION_FAILURE"
                        8 -> "PERMISSION_CHANGE"
                        9 -> "EXCESSIVE_RESOURCE_USAGE"
                        10 -> "USER_REQUESTED"
                        11 -> "USER_STOPPED"
                        12 -> "DEPENDENCY_DIED"
                        13 -> "OTHER"
                        14 -> "FREEZER"
                        15 -> "PACKAGE_STATE_CHANGE"
                        16 -> "PACKAGE_UPDATED"
                        else -> "REASON_$reason"
                    },
                    "description" to (info.description ?: ""),
                    "importance" to info.importance,
                    "pss" to info.pss,
                    "rss" to info.rss,
                    "status" to info.status,
                    "trace" to if (info.reason == ApplicationExitInfo.REASON_ANR) {
                        runCatching {
                            // Only ANR traces are read, capped at 64 KiB. A read failure leaves
                            // the trace null.
                            info.traceInputStream?.use { String(readLimited(it, 64 * 1024), Charsets.UTF_8) }
                        }.getOrNull()
                    } else {
                        null
                    },
                )
            }
    }

    /** Moves the non-empty stderr logs of processes that are no longer running aside as `.pending` reports. */
    fun rotateDeadProcessLogs(context: Context, dir: File) {
        // If the running list is unavailable, nothing is rotated.
        val running = context.getSystemService(ActivityManager::class.java)
            ?.runningAppProcesses?.map { processFromSuffix(context, logSuffix(it.processName)) }?.toSet() ?: return
        dir.listFiles()?.forEach { f ->
            if (!f.isFile || !f.name.startsWith("stderr-") || !f.name.endsWith(".log")) return@forEach
            if (f.length() <= 0) return@forEach
            val proc = f.name.removePrefix("stderr-").removeSuffix(".log")
            if (processFromSuffix(context, proc) !in running) {
                f.renameTo(File(dir, "stderr-$proc-${f.lastModified()}.pending"))
            }
        }
    }

    fun writeJavaCrash(context: Context, processName: String, thread: Thread, throwable: Throwable) {
        val dir = reportDir(context)
        val now = System.currentTimeMillis()
        val pid = android.os.Process.myPid()
        val obj = JSONObject()
            .put("kind", "java")
            .put("process", processName)
            .put("thread", thread.name)
            .put("timestamp", now)
            .put("pid", pid)
            .put("type", throwable.javaClass.name)
            .put("message", throwable.message ?: "")
            .put(
                "stack",
                StringWriter().also { writer ->
                    PrintWriter(writer).also { throwable.printStackTrace(it) }.flush()
                }.toString().take(64 * 1024),
            )
            .put("version_name", versionName)
            .put("version_code", versionCode)

        val name = "java-$now-$pid"
        val tmp = File(dir, "$name.tmp")
        // Written to `.tmp` and then renamed, so a `.json` file is never seen half-written. prune
        // removes `.tmp` files left behind.
        tmp.writeText(obj.toString())
        if (!tmp.renameTo(File(dir, "$name.json"))) {
            tmp.delete()
        }
    }

    /**
     * Returns the crash part of a stderr log, starting at the first panic/fatal line and preceded
     * by the Go `runtime:` lines just before it, or null when the log shows no crash.
     * Only the last [MAX_STDERR_FILE_BYTES] of the file are read.
     */
    fun readCrashExcerpt(file: File): String? {
        val length = file.length()
        if (length <= 0) return null
        // Example: a 10 MiB file gives an offset of 2 MiB. A file of 8 MiB or less is read from 0.
        val offset = (length - MAX_STDERR_FILE_BYTES).coerceAtLeast(0L)
        return RandomAccessFile(file, "r").use { input ->
            input.seek(offset)
            val reader = BufferedReader(
                InputStreamReader(Channels.newInputStream(input.channel), Charsets.UTF_8),
                8192,
            )
            // Skip the partial line left by seeking into the middle of the file.
            if (offset > 0) reader.readLine()
            val excerpt = StringBuilder()
            val prelude = ArrayDeque<String>()
            var crashSeen = false
            // The check runs before each append, so the last line can overshoot 64 KiB. The final
            // take trims it back.
            while (excerpt.length < 64 * 1024) {
                val line = reader.readLine() ?: break
                if (!crashSeen) {
                    if (!CRASH_LINE.containsMatchIn(line)) {
                        // Before a crash line, at most 40 lines of up to 1000 chars are kept, so
                        // memory stays bounded on long logs.
                        prelude.addLast(line.take(1000))
                        if (prelude.size > 40) prelude.removeFirst()
                        continue
                    }
                    runtimePrelude(prelude).forEach { excerpt.append(it).append('\n') }
                    crashSeen = true
                }
                excerpt.append(line).append('\n')
            }
            if (crashSeen) excerpt.toString().take(64 * 1024) else null
        }
    }

    /**
     * From the last blank-line-separated block of [lines], the part starting at the first
     * `runtime: ` line; empty when there is none.
     */
    fun runtimePrelude(lines: ArrayDeque<String>): List<String> {
        // Example: ["a", "", "runtime: x", "y"] gives ["runtime: x", "y"]. If the last line is
        // blank, the block is empty.
        val block = lines.toList().takeLastWhile { !it.isBlank() }
        val start = block.indexOfFirst { it.startsWith("runtime: ") }
        if (start < 0) return emptyList()
        return block.subList(start, block.size)
    }

    /** Runs logcat with [args] and returns its output, or null when it fails or exits non-zero. */
    fun runLogcat(args: List<String>): String? = runCatching {
        val process = ProcessBuilder(args).redirectErrorStream(true).start()
        // Stops the process if it does not finish on its own.
        val watchdog = Thread {
            try {
                Thread.sleep(3_000L)
                process.destroy()
            } catch (_: InterruptedException) {
            }
        }.apply {
            // Daemon, so a sleeping watchdog never keeps the process alive.
            isDaemon = true
            start()
        }
        // Reads at most MAX_LOGCAT_BYTES. A process stopped by the watchdog exits non-zero, so a
        // timeout yields null.
        val bytes = process.inputStream.use { readLimited(it, MAX_LOGCAT_BYTES) }
        val exitCode = process.waitFor()
        // Stops the watchdog once the process has exited, so it does not destroy a finished
        // process.
        watchdog.interrupt()
        if (exitCode != 0) return@runCatching null
        String(bytes, Charsets.UTF_8)
    }.getOrNull()

    /**
     * The suffix of a process's stderr log: the part after the first ':', with anything outside
     * [A-Za-z0-9_] turned into '_'. For example, "pkg:svc-1" gives "svc_1", and "pkg" gives
     * "main". For "pkg:" the part is empty, so it also falls back to "main".
     */
    fun logSuffix(processName: String): String = Pattern.compile("[^A-Za-z0-9_]")
        .matcher(processName.substringAfter(':', "main")).replaceAll("_")
        .ifEmpty { "main" }

    /**
     * Inverse of [logSuffix]: "main" stands for the package's own process.
     */
    fun processFromSuffix(context: Context, suffix: String): String = if (suffix == "main") context.packageName else "${context.packageName}:$suffix"

    /**
     * Removes `.tmp` files older than [MIN_TMP_AGE_MILLIS], reports older than
     * [MAX_REPORT_AGE_MILLIS], and all but the newest [MAX_REPORT_FILES] reports.
     */
    fun prune(dir: File) {
        val now = System.currentTimeMillis()
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        files.filter { it.name.endsWith(".tmp") && now - it.lastModified() > MIN_TMP_AGE_MILLIS }
            .forEach(File::delete)

        files.filter { it.name.endsWith(".json") || it.name.endsWith(".pending") }
            .filter { now - it.lastModified() > MAX_REPORT_AGE_MILLIS }
            .forEach(File::delete)

        // exists skips files the age pass already deleted. Of the remaining reports, the newest
        // MAX_REPORT_FILES by mtime are kept.
        files.filter { it.name.endsWith(".json") || it.name.endsWith(".pending") }
            .filter(File::exists)
            .sortedByDescending { it.lastModified() }
            .drop(MAX_REPORT_FILES)
            .forEach(File::delete)
    }

    fun readLimited(stream: java.io.InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (output.size() < limit) {
            // Each read is capped at the remaining room, so the output never exceeds limit. A
            // result of -1 or 0 ends the loop.
            val read = stream.read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (read <= 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
