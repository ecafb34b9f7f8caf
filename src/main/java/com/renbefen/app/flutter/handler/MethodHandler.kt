/*
 * Bridges a Flutter method channel to Android: onAttachedToEngine registers this object as the
 * handler, and onMethodCall routes each method name either to a suspend helper launched in scope
 * or to inline code that reads or opens keep-alive, battery and VPN settings, answering unknown
 * names with notImplemented. launchClashService is the start path: it asks for notification and
 * VPN permission through the activity, starts the service, then polls isServiceRunningNow until it
 * reports running or times out. The profile helpers pick a UUID from an explicit value, file names
 * or the store, and check or fill config.yaml under processingDir/<uuid>.
 */
package com.renbefen.app.flutter.handler

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.renbefen.app.BaseActivity
import com.renbefen.app.RestartReceiver
import com.renbefen.app.remote.Remote
import com.renbefen.app.remote.StatusClient
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.service.util.processingDir
import com.renbefen.app.util.StartResult
import com.renbefen.app.util.startClashService
import com.renbefen.app.util.startVPNActivityForResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The activity is used for permission prompts, the package manager, system services and starting
 * the service; scope owns the lifetime of every coroutine launched from onMethodCall.
 */
class MethodHandler(
    val activity: BaseActivity,
    val scope: CoroutineScope
) :MethodCallHandler, FlutterPlugin {

    /**
     * Nullable because the channel only exists after onAttachedToEngine; onDetachedFromEngine uses
     * a safe call so a detach without an attach does nothing.
     */
    var channel: MethodChannel?=null
    /**
     * Reading this before onAttachedToEngine throws UninitializedPropertyAccessException.
     */
    lateinit var payResultChannel: MethodChannel
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Method calls only reach this handler if the Dart side opens a channel with exactly this
        // name on the same messenger.
        channel = MethodChannel(binding.binaryMessenger, "com.hiddify.app/method")
        channel!!.setMethodCallHandler(this)
        // No handler is registered on this second channel here; it only shares the engine's
        // messenger.
        payResultChannel = MethodChannel(binding.binaryMessenger, "com.hiddify.app/pay_result")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops later calls from the Dart side reaching this object once the
        // engine detaches.
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every branch must complete result exactly once: launched helpers receive result and
        // reply later, while the inline branches reply before onMethodCall returns.
        when (call.method) {
            "setup" -> {
                // Launched with no dispatcher, so it runs on the dispatcher of scope; onMethodCall
                // returns at once and the reply arrives when setup finishes.
                scope.launch {
                    setup(result)
                }
            }

            "change_options" -> {
                scope.launch {
                    changeOptions(this@MethodHandler, result, call)
                }
            }

            "parse_config" -> {
                // Runs on Dispatchers.IO.
                scope.launch(Dispatchers.IO) {
                    parseConfig(this@MethodHandler, result, call)
                }
            }

            "app_pay" -> {
                scope.launch {
                    appPay(this@MethodHandler, result, call)
                }
            }

            "start" -> {
                scope.launch {
                    start(this@MethodHandler, result, call)
                }
            }

            "stop" -> {
                scope.launch {
                    stop(result, this@MethodHandler)
                }
            }

            "restart" -> {
                // Like parse_config and get_installed_apps, this work is moved to Dispatchers.IO
                // instead of the dispatcher of scope.
                scope.launch(Dispatchers.IO) {
                    restart(this@MethodHandler, result, call)
                }
            }

            "service_running" -> {
                scope.launch {
                    serviceRunning(result, this@MethodHandler)
                }
            }

            "select_outbound" -> {
                scope.launch {
                    selectOutbound(this@MethodHandler, result, call)
                }
            }

            "url_test" -> {
                scope.launch {
                    urlTest(this@MethodHandler, result, call)
                }
            }

            "go_to_customer_service" -> {
                scope.launch {
                    goToCustomerService(result, this@MethodHandler)
                }
            }

            "config_customer" -> {
                scope.launch {
                    configCustomer(this@MethodHandler, result, call)
                }
            }

            "set_access_control" -> {
                scope.launch {
                    setAccessControl(this@MethodHandler, result, call)
                }
            }

            "get_installed_apps" -> {
                scope.launch(Dispatchers.IO) {
                    getInstalledApps(result, this@MethodHandler)
                }
            }

            "mark_boot_success" -> {
                scope.launch {
                    markBootSuccess(result)
                }
            }

            "get_last_exit_info" -> {
                scope.launch {
                    getLastExitInfo(result, this@MethodHandler)
                }
            }

            "check_boot_health" -> {
                scope.launch {
                    checkBootHealth(result)
                }
            }

            "move_task_to_back" -> {
                // The reply is true regardless of the Boolean that moveTaskToBack itself returns.
                activity.moveTaskToBack(true)
                result.success(true)
            }

            "get_keep_alive_status" -> {
                val pm = activity.packageManager
                // Only an explicit ENABLED state counts as on; COMPONENT_ENABLED_STATE_DEFAULT
                // reports false here even if the manifest enables the receiver.
                val receiverOn = pm.getComponentEnabledSetting(
                    ComponentName(activity, RestartReceiver::class.java)
                ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                val powerManager = activity.getSystemService(PowerManager::class.java)
                // A missing PowerManager is reported as not ignoring battery optimizations.
                val ignoring = powerManager?.isIgnoringBatteryOptimizations(activity.packageName) ?: false
                // Checked only when the manufacturer string matches (ignoring case); on any other
                // device the field is null, so the caller can tell not applicable from false.
                val xiaomiNoLimit = if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)) {
                    val v = try {
                        // A SecurityException while reading the setting gives null, so the
                        // reported field is null rather than false.
                        Settings.System.getString(activity.contentResolver, "MILLET_NO_RESTRICT_APP")
                    } catch (e: SecurityException) { null }
                    // The setting is treated as a comma-separated package list: "com.other, <this
                    // package>" splits into two entries and the trimmed second one matches, giving
                    // true; an absent setting gives null.
                    v?.split(',')?.any { it.trim() == activity.packageName }
                } else null
                result.success(mapOf(
                    "bootReconnect" to receiverOn,
                    "ignoringBatteryOptimizations" to ignoring,
                    "xiaomiNoRestriction" to xiaomiNoLimit,
                    "vendor" to getVendor()
                ))
            }

            "set_boot_reconnect" -> {
                // A missing or non-Boolean argument is treated as false and disables the receiver.
                val enabled = call.arguments as? Boolean ?: false
                val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                // DONT_KILL_APP keeps the running process alive while the receiver's enabled state
                // changes.
                activity.packageManager.setComponentEnabledSetting(
                    ComponentName(activity, RestartReceiver::class.java), state,
                    PackageManager.DONT_KILL_APP
                )
                Log.i("[keep-alive]", "boot reconnect enabled=$enabled")
                // The state is read back after the change, so the caller sees what the package
                // manager actually holds, not just what was requested.
                result.success(
                    activity.packageManager.getComponentEnabledSetting(
                        ComponentName(activity, RestartReceiver::class.java)
                    ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                )
            }

            "request_ignore_battery_optimizations" -> {
                // The package: URI names this app to both the exemption prompt and the app-info
                // screen.
                val uri = Uri.parse("package:${activity.packageName}")
                val launched = launchFirst(activity,
                    // Direct exemption prompt.
                    Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", uri),
                    // List screen fallback.
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    // App-info fallback.
                    Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri),
                )
                // Whatever launchFirst returns for the three intents, given in priority order, is
                // sent back unchanged.
                result.success(launched)
            }

            "open_vendor_power_settings" -> {
                val appDetails =
                    Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${activity.packageName}"))
                // The vendor key picks a list of settings components; an unrecognised vendor gives
                // an empty list, leaving app details as the only intent.
                val vendorComponents = when (getVendor()) {
                    "huawei" -> listOf(
                        ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.power.powermgr.powersetting.PowerSettingActivity"),
                        ComponentName("com.hihonor.systemmanager",
                            "com.hihonor.systemmanager.power.powermgr.powersetting.PowerSettingActivity"),
                        ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                    )
                    "xiaomi" -> listOf(
                        ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    )
                    "oppo" -> listOf(
                        ComponentName("com.coloros.oppoguardelf",
                            "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
                        ComponentName("com.oplus.battery", "com.oplus.powermgr.PowerUsageActivity"),
                        ComponentName("com.coloros.oppoguardelf",
                            "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"),
                    )
                    "vivo" -> listOf(
                        ComponentName("com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.PurviewTabActivity"),
                        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                    )
                    "samsung" -> listOf(
                        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
                    )
                    else -> emptyList()
                }
                val vendorIntents =
                    vendorComponents.map { Intent().setComponent(it) }
                // The label is loaded once and attached with the package name to every vendor
                // intent; appDetails is appended after the mapping, so it carries no extras.
                val label = activity.applicationInfo.loadLabel(activity.packageManager).toString()
                val withExtras = vendorIntents.map {
                    it.putExtra("package_name", activity.packageName)
                        .putExtra("package_label", label)
                }
                // Vendor screens are tried first, app details is the last fallback.
                val launched = launchFirst(activity, *(withExtras + appDetails).toTypedArray())
                result.success(launched)
            }

            "open_vendor_autostart_settings" -> {
                val appDetails =
                    Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${activity.packageName}"))
                val vendorComponents = when (getVendor()) {
                    "huawei" -> listOf(
                        ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        ComponentName("com.hihonor.systemmanager",
                            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        ComponentName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
                    )
                    "xiaomi" -> listOf(
                        ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity")
                    )
                    "oppo" -> listOf(
                        ComponentName("com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                        ComponentName("com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                        ComponentName("com.oppo.safe",
                            "com.oppo.safe.permission.startup.StartupAppListActivity"),
                        ComponentName("com.oplus.safecenter",
                            "com.oplus.safecenter.startupapp.StartupAppListActivity"),
                    )
                    "vivo" -> listOf(
                        ComponentName("com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                        ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                        ComponentName("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity"),
                    )
                    "samsung" -> listOf(
                        ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
                    )
                    else -> emptyList()
                }
                // Here only the package name is added as an extra; no label is attached.
                val vendorIntents =
                    vendorComponents
                        .map { Intent().setComponent(it).putExtra("package_name", activity.packageName) }
                result.success(launchFirst(activity, *(vendorIntents + appDetails).toTypedArray()))
            }

            "open_vpn_settings" -> {
                // The VPN settings screen is tried first, with wireless settings as the fallback.
                val launched = launchFirst(
                    activity,
                    Intent(Settings.ACTION_VPN_SETTINGS),
                    Intent(Settings.ACTION_WIRELESS_SETTINGS),
                )
                result.success(launched)
            }

            else -> {
                // Any method name not matched above is answered with notImplemented.
                result.notImplemented()
            }
        }
    }

    /**
     * Polls every intervalMs until the wall-clock deadline; the check after the loop means a start
     * in the last interval still counts. With 8000 and 100 that is roughly 80 checks plus the
     * final one.
     */
    suspend fun waitForServiceStarted(
        timeoutMs: Long,
        intervalMs: Long,
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isServiceRunningNow()) return true
            delay(intervalMs)
        }
        return isServiceRunningNow()
    }

    /**
     * Mirror of waitForServiceStarted: returns true as soon as the service is seen not running,
     * with one last check after the deadline.
     */
    suspend fun waitForServiceStopped(
        timeoutMs: Long,
        intervalMs: Long,
    ): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (!isServiceRunningNow()) return true
            delay(intervalMs)
        }
        return !isServiceRunningNow()
    }

    /**
     * A reply from StatusClient decides the result on its own, true when it reports a current
     * profile and false when it reports none; the broadcast state is used only when that call
     * throws.
     */
    fun isServiceRunningNow(): Boolean {
        // Ask the service directly; fall back to the broadcast running state.
        val direct = try {
            StatusClient(activity, false).currentProfile() != null
        } catch (e: Throwable) {
            null
        }
        return direct ?: Remote.broadcasts.clashRunning.value
    }

    // Returns null on success, otherwise a failure message.
    internal suspend fun launchClashService(): String? {
        // Order of steps: notification permission on API 33 and later, then startClashService,
        // then VPN consent with one retry when it is needed, then waiting up to 8 seconds for the
        // service to report running.
        try {
            Log.d("A/MethodHandler", "[vpn-trace] launchClashService begin")
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // A refused notification permission stops the start before the service is touched.
                val granted = activity.startActivityForResult(
                    ActivityResultContracts.RequestPermission(),
                    Manifest.permission.POST_NOTIFICATIONS
                )
                if (!granted) return "notification permission denied"
            }
            when (val startResult = activity.startClashService()) {
                is StartResult.NeedVpnPermission -> {
                    val vpnResult = activity.startVPNActivityForResult(
                        ActivityResultContracts.StartActivityForResult(),
                        startResult.intent
                    )
                    if (vpnResult.resultCode != Activity.RESULT_OK) return "vpn permission denied"
                    // After VPN consent the start is tried once more; only a Blocked result ends
                    // early, and any other result goes on to the wait.
                    val retryResult = activity.startClashService()
                    if (retryResult is StartResult.Blocked) {
                        return "service start blocked: ${retryResult.reason}"
                    }
                }
                is StartResult.Blocked -> return "service start blocked: ${startResult.reason}"
                StartResult.Started -> Unit
            }
            // Polls every 100 ms for up to 8000 ms; if the service never reports running, the
            // start counts as failed even though it was requested.
            if (!waitForServiceStarted(8000L, 100L)) return "service start timeout"
            Log.d("A/MethodHandler", "[vpn-trace] launchClashService started")
            return null
        } catch (e: Exception) {
            // A null exception message is replaced with fixed text, so a failure never returns
            // null, which callers read as success.
            return e.message ?: "start service failed"
        }
    }

    // Makes sure the processing dir of the profile holds a non-empty config.yaml,
    // copying it from the given source file when missing.
    internal fun ensureProcessingConfig(uuid: UUID, sourcePath: String): Boolean {
        // An existing non-empty config.yaml is kept as is and gives true; the providers directory
        // is still created first, and any exception gives false.
        try {
            val profileDir = File(activity.processingDir, uuid.toString())
            if (!profileDir.exists()) {
                profileDir.mkdirs()
            }
            val providersDir = File(profileDir, "providers")
            if (!providersDir.exists()) {
                providersDir.mkdirs()
            }
            val configFile = File(profileDir, "config.yaml")
            if (configFile.exists() && configFile.length() > 0L) return true
            // A blank source path, or a source file that is missing or empty, gives false and
            // leaves the directory without a config.
            val path = sourcePath.takeIf { it.isNotBlank() } ?: return false
            val source = File(path).takeIf { it.exists() && it.length() > 0L } ?: return false
            // overwrite is needed because an empty config.yaml may already exist at the target.
            source.copyTo(configFile, overwrite = true)
            // The result is checked again after the copy, so true always means a non-empty
            // config.yaml is present.
            return configFile.exists() && configFile.length() > 0L
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Read-only counterpart of ensureProcessingConfig: it creates no directories and treats any
     * exception as false.
     */
    internal fun hasNonEmptyConfig(uuid: UUID): Boolean {
        try {
            val profileDir = File(activity.processingDir, uuid.toString())
            val configFile = File(profileDir, "config.yaml")
            if (configFile.exists() && configFile.length() > 0L) return true
        } catch (e: Exception) {
        }
        return false
    }

    internal fun resolveProfileUuid(
        uuidValue: String?,
        firstPath: String?,
        secondPath: String?,
        store: ServiceStore,
    ): UUID? {
        // Precedence: the explicit UUID string, then the file name of firstPath, then of
        // secondPath, then the store's active profile. Example: uuidValue null and firstPath
        // "/x/<uuid>.yaml" resolves from the file name; text that does not parse falls through to
        // the next source.
        return parseUuid(uuidValue)
            ?: parseUuid(extractUuidFromPath(firstPath))
            ?: parseUuid(extractUuidFromPath(secondPath))
            ?: store.activeProfile
    }


    companion object {
        /**
         * Held in the companion object, so every MethodHandler instance shares this one Mutex.
         */
        val urlTestLock = Mutex()
        /**
         * Takes the file name up to its first dot: "/d/1234.yaml" gives "1234" and "a.b.c" gives
         * "a". A blank result or the literal text "null" counts as absent.
         */
        fun extractUuidFromPath(filePath: String?): String? {
            if (filePath.isNullOrBlank()) return null
            val fileName = File(filePath).name
            val uuidCandidate = fileName.substringBefore('.').trim()
            if (uuidCandidate.isBlank() || uuidCandidate == "null") return null
            return uuidCandidate
        }

        private fun parseUuid(value: String?): UUID? {
            // The text is trimmed and the literal "null" rejected, the same rules
            // extractUuidFromPath applies.
            val normalized = value?.trim().orEmpty()
            if (normalized.isEmpty() || normalized == "null") return null
            // Text that is not a valid UUID gives null instead of throwing, so resolveProfileUuid
            // can move on to its next source.
            return runCatching { UUID.fromString(normalized) }.getOrNull()
        }
    }
}
