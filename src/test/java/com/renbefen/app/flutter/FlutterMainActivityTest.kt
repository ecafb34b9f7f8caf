/*
 * Launches the app through AppHost and calls its channels as Dart would. It covers unknown methods
 * and streams, the installed-app list, payment and chat setup, and boot-failure tracking with exit
 * info. It also covers keep-alive and settings shortcuts, checking both the replies and what is
 * sent back to Dart or started as an activity. Every test gets a fresh host, closed afterwards.
 */
package com.renbefen.app.flutter

import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.renbefen.app.AppHost
import com.renbefen.app.RestartReceiver
import com.renbefen.app.util.BootGuard
import im.crisp.client.external.ChatActivity
import im.crisp.client.external.Crisp
import im.crisp.client.external.Logger
import im.crisp.client.internal.store.AppComponents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

/** The app launched as Android starts it, with its channels called as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
class FlutterMainActivityTest {
    private val host = AppHost()

    @After
    fun close() = host.close()

    @Test
    fun startUpAnswersOnEveryChannelAndSendsBackToDart() {
        // setup answers with an empty string. An unknown method gets not-implemented on each of
        // the three method channels rather than an error.
        assertEquals("", host.call("setup").value)
        assertFalse(host.call("service_running").value as Boolean)
        assertTrue(host.call("nope").notImplemented)
        assertTrue(host.call("nope", channel = "com.hiddify.app/active-method").notImplemented)
        assertTrue(host.call("nope", channel = "com.hiddify.app/diagnostics").notImplemented)
        for (stream in listOf("com.hiddify.app/active-groups", "com.hiddify.app/groups", "com.hiddify.app/service.status")) {
            assertFalse(host.call("listen", channel = stream).notImplemented)
        }
        // Listening on the status stream sends the current state; before any start that is not
        // running with a null profile.
        host.pumpUntil(1_000) { host.dart.events("com.hiddify.app/service.status").isNotEmpty() }
        assertEquals(mapOf("running" to false, "profile" to null), host.dart.events("com.hiddify.app/service.status").first())

        // A back press is forwarded to Dart as a single "back" call on its own channel.
        host.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("back"), host.dart.calls("com.renbefen.app/back").map { it.method })
    }

    @Test
    fun installedAppsAreListedWithoutTheAppItselfSortedByLabel() {
        // Registers a fake package with the given label and flags in the shadow package manager.
        fun install(name: String, label: String, flags: Int) = shadowOf(host.app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label; this.flags = flags }
            })
        install("org.zed", "Zed", 0)
        install("org.alpha", "Alpha", ApplicationInfo.FLAG_SYSTEM)
        install("org.alpha2", "Alpha", 0)

        @Suppress("UNCHECKED_CAST")
        val apps = host.call("get_installed_apps").value as List<Map<String, Any?>>
        // The app's own package is absent, entries are sorted by label, and the two "Alpha"
        // entries come in package-name order. isSystem follows FLAG_SYSTEM, and each entry has
        // exactly four keys.
        assertEquals(listOf("org.alpha", "org.alpha2", "org.zed"), apps.map { it["packageName"] })
        assertEquals(listOf(true, false, false), apps.map { it["isSystem"] })
        assertEquals(listOf("Alpha", "Alpha", "Zed"), apps.map { it["label"] })
        assertTrue(apps.all { it.keys == setOf("label", "packageName", "isSystem", "icon") })
    }

    @Test
    fun appPayRepliesThenDeliversTheUnpaidResult() {
        // app_pay replies true at once; the outcome arrives later as a separate setPayResult call
        // whose payResult is the string "false".
        assertEquals(true, host.call("app_pay", mapOf("productId" to "p1", "orderId" to "o1")).value)
        assertTrue(host.dart.calls("com.hiddify.app/pay_result").isEmpty())
        host.pumpUntil(5_000) { host.dart.calls("com.hiddify.app/pay_result").isNotEmpty() }
        val call = host.dart.calls("com.hiddify.app/pay_result").single()
        assertEquals("setPayResult", call.method)
        assertEquals("false", (call.arguments as Map<*, *>)["payResult"])
    }

    @Test
    fun customerServiceConfiguresTheChatAndOpensIt() {
        // Collects the chat library's log messages at verbose level, so a session reset can be
        // detected.
        val logged = mutableListOf<String>()
        Crisp.setLogLevel(Logger.Level.VERBOSE)
        Crisp.addLogger(object : Logger {
            override fun log(level: Logger.Level, tag: String, message: String) { logged += message }
            override fun log(tag: String, throwable: Throwable) {}
        })
        assertEquals(true, host.call("config_customer", "site-1").value)
        assertEquals("site-1", AppComponents.getInstance(host.app).websiteId)
        assertFalse(logged.any { "Session reset" in it })
        // Configuring a different website id resets the session and stores the new id in
        // preferences. A call with no argument fails with an error code.
        assertEquals(true, host.call("config_customer", "site-2").value)
        assertTrue(logged.any { "Session reset" in it })
        assertEquals("site-2", host.app.getSharedPreferences("crisp", 0).getString("website_id", null))
        assertEquals("config_customer_failed", host.call("config_customer").errorCode)

        assertEquals(true, host.call("go_to_customer_service").value)
        // Opening customer service starts the chat library's activity.
        assertEquals(ChatActivity::class.java.name, shadowOf(host.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun bootGuardMarksSuccessAndReportsTheLastExit() {
        // Launch leaves one recorded failure. mark_boot_success sets the count to zero, after
        // which the health check and the last exit both read null.
        assertEquals(1, BootGuard.prefs.getInt("failure_count", 0))
        assertEquals(true, host.call("mark_boot_success").value)
        assertEquals(0, BootGuard.prefs.getInt("failure_count", -1))
        assertNull(host.call("check_boot_health").value)
        assertNull(host.call("get_last_exit_info").value)

        shadowOf(host.app.getSystemService(android.app.ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH).setDescription("boom").setTimestamp(42).setPid(7).build()
        )
        // The exit map carries the recorded reason, description, timestamp and pid.
        val exit = host.call("get_last_exit_info").value as Map<*, *>
        assertEquals(listOf(ApplicationExitInfo.REASON_CRASH, "boom", 42L, 7), listOf(exit["reason"], exit["description"], exit["timestamp"], exit["pid"]))
    }

    @Test
    fun bootGuardTripsAfterRepeatedFailedStarts() {
        // With the stored count at 3, another start makes the health check return a failure string
        // instead of null.
        BootGuard.prefs.edit().putInt("failure_count", 3).commit()
        BootGuard.onAppStart()
        assertEquals("boot_failed_3_times", host.call("check_boot_health").value)
    }

    @Test
    fun keepAliveSettingsAreReadAndOpened() {
        // By default boot reconnect is off and the vendor-specific entry is null.
        val status = host.call("get_keep_alive_status").value as Map<*, *>
        assertEquals(false, status["bootReconnect"])
        assertNull(status["xiaomiNoRestriction"])

        assertEquals(true, host.call("set_boot_reconnect", true).value)
        assertEquals(true, (host.call("get_keep_alive_status").value as Map<*, *>)["bootReconnect"])
        // set_boot_reconnect replies with the value it stored.
        assertEquals(false, host.call("set_boot_reconnect", false).value)

        // No settings screen resolves: nothing is launched.
        assertEquals(false, host.call("open_vpn_settings").value)
        assertNull(shadowOf(host.activity).nextStartedActivity)
        // The wireless screen is the first that resolves.
        shadowOf(host.app.packageManager).addActivityIfNotPresent(ComponentName("com.android.settings", "Wireless"))
        shadowOf(host.app.packageManager).addIntentFilterForActivity(
            ComponentName("com.android.settings", "Wireless"), IntentFilter(Settings.ACTION_WIRELESS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(true, host.call("open_vpn_settings").value)
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)

        // In this environment the battery and vendor screens reply false, while moving the task to
        // the back replies true.
        assertEquals(false, host.call("request_ignore_battery_optimizations").value)
        assertEquals(false, host.call("open_vendor_power_settings").value)
        assertEquals(false, host.call("open_vendor_autostart_settings").value)
        assertEquals(true, host.call("move_task_to_back").value)
    }
}
