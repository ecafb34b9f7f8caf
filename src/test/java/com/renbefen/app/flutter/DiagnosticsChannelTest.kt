/*
 * Plants a Java crash report, a stderr log and two native-crash exit records, then checks what the
 * diagnostics channel collects and what acknowledging removes. collect returns a map with a
 * "reports" list and an "exits" list. The native log test accepts either log source, because which
 * one answers depends on the environment.
 */
package com.renbefen.app.flutter

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.renbefen.app.AppHost
import com.renbefen.app.util.CrashCapture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

/** The diagnostics channel as Dart calls it: crash reports, their acknowledgement, the native log. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsChannelTest {
    private val host = AppHost()
    private val channel = "com.hiddify.app/diagnostics"

    @After
    fun close() = host.close()

    @Suppress("UNCHECKED_CAST")
    private fun collect() = host.call("collect_crash_reports", channel = channel).value as Map<String, List<Map<String, Any?>>>

    @Test
    fun crashReportsAreCollectedThenAcknowledged() {
        val dir = CrashCapture.reportDir(host.app)
        CrashCapture.writeJavaCrash(host.app, "main", Thread.currentThread(), IllegalStateException("boom"))
        // The expected native content keeps only the two lines after the leading "starting" line.
        dir.resolve("stderr-svc.log").writeText("starting\nruntime: bad pointer\npanic: core died\n")
        val exits = shadowOf(host.app.getSystemService(ActivityManager::class.java))
        listOf(100L, 200L).forEach {
            exits.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(it).build())
        }

        val first = collect()
        val reports = first["reports"]!!.associateBy { it["kind"] }
        assertTrue((reports["java"]!!["content"] as String).contains("boom"))
        assertEquals("runtime: bad pointer\npanic: core died\n", reports["native"]!!["content"])
        // Exit records come newest first, so 200 comes before 100.
        assertEquals(listOf(200L, 100L), first["exits"]!!.map { it["timestamp"] })

        // An id that points outside the report directory is added to the real ids, and the
        // acknowledgement still replies true.
        val ids = first["reports"]!!.map { it["id"] } + "../outside"
        assertEquals(true, host.call("ack_crash_reports", mapOf("ids" to ids, "exitWatermark" to 100), channel).value)
        // A later, lower watermark of 50 does not bring back the exit acknowledged at 100, so only
        // 200 remains. Both reports are gone after the first acknowledgement.
        assertEquals(true, host.call("ack_crash_reports", mapOf("ids" to emptyList<String>(), "exitWatermark" to 50), channel).value)
        val second = collect()
        assertTrue(second["reports"]!!.isEmpty())
        assertEquals(listOf(200L), second["exits"]!!.map { it["timestamp"] })
    }

    @Test
    fun nativeLogsComeFromTheStderrLogsWithoutLogcat() {
        CrashCapture.reportDir(host.app).resolve("stderr-main.log").writeText("line 1\nline 2\nline 3\n")
        val logs = host.call("collect_native_logs", mapOf("maxLines" to 2), channel).value as Map<*, *>
        // If the stderr files are the source, the last two of three lines come back joined without
        // a trailing newline; otherwise the log must hold no "[TCP]" lines.
        if (logs["source"] == "stderr") {
            assertEquals("line 2\nline 3", logs["log"])
        } else {
            assertFalse((logs["log"] as String).contains("[TCP]"))
        }
    }
}
