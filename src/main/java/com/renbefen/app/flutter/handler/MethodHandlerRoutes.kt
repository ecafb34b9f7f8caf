/*
 * Each function answers one channel method by forwarding to a MethodHandler extension or helper.
 * Most are suspend; appPay, stop, serviceRunning and configCustomer are plain functions. Only
 * restart and selectOutbound hold steps of their own. Restart stops the service and waits before
 * launching it again. SelectOutbound stores a group choice only after the core accepts it.
 */
package com.renbefen.app.flutter.handler

import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.util.stopClashService
import com.renbefen.app.util.withClash
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

// The routes MethodHandler.onMethodCall launches, each joined to the helper that does its work.

internal suspend fun setup(result: Result) = sendEmptyResult(result)

/** The options reach the service with the next start, so only the receipt is answered. */
internal suspend fun changeOptions(handler: MethodHandler, result: Result, call: MethodCall) = sendEmptyResult(result)

internal suspend fun parseConfig(handler: MethodHandler, result: Result, call: MethodCall) =
    handler.parseConfigCall(result, call)

internal fun appPay(handler: MethodHandler, result: Result, call: MethodCall) = handler.onMethodCall4(result, call)

internal suspend fun start(handler: MethodHandler, result: Result, call: MethodCall) = handler.startCall(result, call)

/**
 * Replies true whether or not a service was running.
 */
internal fun stop(result: Result, handler: MethodHandler) = handler.stopCall(result)

/** Stops a running service and starts it again with the stored profile and settings. */
internal suspend fun restart(handler: MethodHandler, result: Result, call: MethodCall) {
    if (handler.isServiceRunningNow()) {
        stopClashService(handler.activity, "method_restart")
        // If the wait fails, the reply is the string "service stop timeout" and nothing is
        // launched, whereas startCall throws that same message instead.
        if (!handler.waitForServiceStopped(5000, 100)) {
            result.success("service stop timeout")
            return
        }
    }
    // launchClashService gives null on success, as startCall also relies on. So null becomes true,
    // and any other value, an error message, is sent as is.
    result.success(handler.launchClashService() ?: true)
}

internal fun serviceRunning(result: Result, handler: MethodHandler) = result.success(handler.isServiceRunningNow())

/** Selects outboundTag in the group groupTag and keeps the choice for the next start. */
internal suspend fun selectOutbound(handler: MethodHandler, result: Result, call: MethodCall) {
    val args = call.arguments as Map<*, *>
    val group = (args["groupTag"] as String?).orEmpty()
    val outbound = (args["outboundTag"] as String?).orEmpty()
    // Any exception from withClash or patchSelector counts as false, the same as a rejected
    // selection; missing tags reach patchSelector as empty strings.
    val selected = runCatching { withClash { patchSelector(group, outbound) } }.getOrDefault(false)
    if (selected) {
        // Saved only on success; TunService.onCreate applies this group and proxy when the service
        // next starts.
        ServiceStore(handler.activity).apply {
            groupName = group
            proxyName = outbound
        }
    }
    result.success(selected)
}

internal suspend fun urlTest(handler: MethodHandler, result: Result, call: MethodCall) = urlTestCall(handler, result, call)

internal suspend fun goToCustomerService(result: Result, handler: MethodHandler) = openChatSupport(handler, result)

internal fun configCustomer(handler: MethodHandler, result: Result, call: MethodCall) = configureCrisp(handler, result, call)

/**
 * Builds the helper and runs it at once through its invoke operator, as the routes below also do.
 */
internal suspend fun setAccessControl(handler: MethodHandler, result: Result, call: MethodCall) =
    AccessControlUpdate(handler, result, call)()

internal suspend fun getInstalledApps(result: Result, handler: MethodHandler) = InstalledApps(handler, result)()

internal suspend fun markBootSuccess(result: Result) = BootMarkSuccess(result)()

internal suspend fun getLastExitInfo(result: Result, handler: MethodHandler) = LastExitInfo(handler, result)()

internal suspend fun checkBootHealth(result: Result) = LastGuardReason(result)()
