/*
 * Checks crash capture under Robolectric. One test hands a crash to CrashExceptionHandler and
 * expects two results: a JSON report in CrashCapture.reportDir, and the same throwable passed on
 * to the wrapped handler. Another back-dates files to show which ones CrashCapture.prune deletes.
 * A third feeds log text to CrashCapture.readCrashExcerpt.
 */
package com.renbefen.app.util

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun handedCrashIsWrittenAsReportThenDelegated() {
        var delegated: Throwable? = null
        // The lambda records what it is handed, so the test can check delegation; "app:svc" must
        // come back as the report's process field.
        val handler = CrashExceptionHandler({ _, e -> delegated = e }, context, "app:svc")
        val crash = IllegalStateException("boom")

        handler.uncaughtException(Thread.currentThread(), crash)

        assertSame(crash, delegated)
        val reports = CrashCapture.reportDir(context).listFiles { f -> f.name.endsWith(".json") }!!
        assertEquals(1, reports.size)
        val report = JSONObject(reports[0].readText())
        assertEquals("java", report.getString("kind"))
        assertEquals("app:svc", report.getString("process"))
        assertEquals("boom", report.getString("message"))
        assertTrue(report.getString("stack").contains("IllegalStateException"))
        assertTrue(CrashCapture.SAFE_NAME.matches(reports[0].name))
    }

    @Test
    fun pruneDropsOldTmpAndSurplusReports() {
        val dir = CrashCapture.reportDir(context)
        val now = System.currentTimeMillis()
        // Writes a one-character file and back-dates its modification time by age milliseconds;
        // for example, 120_000 makes it two minutes old.
        fun file(name: String, age: Long) = File(dir, name).apply { writeText("x"); setLastModified(now - age) }
        val oldTmp = file("a.tmp", 120_000)
        val freshTmp = file("b.tmp", 1_000)
        val old = file("old.json", 8L * 24 * 3600 * 1000)
        // r1 to r22 are 1 to 22 minutes old, so r1 is the newest and r22 the oldest.
        val reports = (1..22).map { file("r$it.pending", it * 60_000L) }

        CrashCapture.prune(dir)

        assertTrue(!oldTmp.exists() && freshTmp.exists() && !old.exists())
        // Only r21 and r22 may be gone, so prune keeps the 20 newest .pending reports. The
        // two-minute .tmp and the eight-day .json are deleted, and the one-second .tmp stays.
        assertEquals(reports.take(20), reports.filter(File::exists))
    }

    @Test
    fun crashExcerptStartsAtRuntimeLinesBeforeThePanic() {
        val log = File(context.cacheDir, "stderr.log")
        // The excerpt must begin at the first "runtime:" line before the "panic:" line and run to
        // the end of the text, leaving out the noise and the blank line.
        log.writeText("noise\n\nruntime: bad pointer\nruntime: more\npanic: oops\ngoroutine 1\n")
        assertEquals("runtime: bad pointer\nruntime: more\npanic: oops\ngoroutine 1\n", CrashCapture.readCrashExcerpt(log))

        // An indented "panic:" does not start its line, so no excerpt is found and the result is
        // null.
        log.writeText("only noise\n  panic: not at line start\n")
        assertNull(CrashCapture.readCrashExcerpt(log))
    }
}
