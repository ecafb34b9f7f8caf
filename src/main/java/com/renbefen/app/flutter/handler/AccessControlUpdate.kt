/*
 * Saves the per-app routing mode and package list sent over the Flutter method channel into
 * ServiceStore, then restarts the service when the rules changed while it is running. The order
 * is: parse the arguments, map the mode string, compare with the stored values, persist, then
 * stop, wait and relaunch. Every path answers the result once, and any thrown exception becomes a
 * set_access_control_failed error.
 */
package com.renbefen.app.flutter.handler

import android.util.Log
import com.renbefen.app.service.model.AccessControlMode
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.util.stopClashService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 应用分流规则更新处理器
 */
class AccessControlUpdate(
    private val handler: MethodHandler,
    private val result: MethodChannel.Result,
    private val call: MethodCall,
) {
    suspend operator fun invoke() {
        runCatching {
            @Suppress("UNCHECKED_CAST")
            val params = call.arguments as Map<String, Any?>
            // A missing or non-string mode falls back to "off", which the mapping below turns into
            // AcceptAll.
            val modeStr = params["mode"] as? String ?: "off"
            // Non-string entries are dropped and duplicates collapse, so ["a", 3, "a"] becomes
            // {"a"}; a missing list means no packages.
            val packages = (params["packages"] as? List<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()

            val serviceStore = ServiceStore(handler.activity)
            val mode = when (modeStr) {
                "include" -> AccessControlMode.AcceptSelected
                "exclude" -> AccessControlMode.DenySelected
                else -> AccessControlMode.AcceptAll
            }

            val prevMode = serviceStore.accessControlMode
            val prevPackages = serviceStore.accessControlPackages
            // Set comparison ignores order, so the same packages in a new order do not count as a
            // change.
            val changed = prevMode != mode || prevPackages != packages

            // The values are stored before the running check, so they are kept even when no
            // restart follows.
            serviceStore.accessControlMode = mode
            serviceStore.accessControlPackages = packages

            if (!changed || !handler.isServiceRunningNow()) {
                result.success(null)
                return
            }

            // The running VPN only picks up the new rules after a restart
            Log.d("A/MethodHandler", "[vpn-trace] access_control changed, restarting vpn")
            stopClashService(handler.activity, "access_control_changed")
            val stopped = handler.waitForServiceStopped(5000L, 100L)
            // If the old service has not stopped within the wait, it is not relaunched, and the
            // caller gets an error.
            if (!stopped) {
                Log.w("A/MethodHandler", "[vpn-trace] access_control restart: stop timeout")
                result.error("set_access_control_failed", "service stop timeout", null)
                return
            }
            
            val restartError = handler.launchClashService()
            // A relaunch failure is logged and answered as an error: the rules are saved, the
            // service is down.
            if (restartError != null) {
                Log.w("A/MethodHandler", "[vpn-trace] access_control restart failed: ${restartError.toString()}")
                result.error("set_access_control_failed", restartError, null)
                return
            }
            
            result.success(null)
        }.onFailure { result.error("set_access_control_failed", it.message, null) }
    }
}
