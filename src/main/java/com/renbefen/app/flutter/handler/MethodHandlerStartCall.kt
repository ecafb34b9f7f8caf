/*
 * Starts the service for a chosen profile on a Flutter call. It resolves the UUID, saves it as the
 * active profile with group, proxy and mode, checks the config, stops any running service and
 * waits for it, then launches. Every outcome goes through result.success: true on launch,
 * otherwise a message string, including the message of any exception caught by runCatching.
 */
package com.renbefen.app.flutter.handler

import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.util.sendProfileChanged
import com.renbefen.app.util.stopClashService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal suspend fun MethodHandler.startCall(result: MethodChannel.Result, call: MethodCall) {
    runCatching {
        val profileStore = ServiceStore(activity)
        val args = call.arguments as Map<*, *>
        val path = (args["path"] as String?).orEmpty()
        val profileId = (args["profileId"] as String?)?.trim()
        val groupTag = (args["groupTag"] as String?).orEmpty()
        val outboundTag = (args["outboundTag"] as String?).orEmpty()
        val mode = (args["mode"] as String?).orEmpty()
        val uuid =
            resolveProfileUuid(uuidValue = profileId, firstPath = path, secondPath = null, store = profileStore)
        // A null UUID returns early with a text reply and leaves the store unchanged.
        if (uuid == null) {
            result.success("profile id missing")
            return
        }
        // The store and the profile-changed broadcast are updated before the config checks, so a
        // later config failure still leaves this profile active.
        profileStore.activeProfile = uuid
        sendProfileChanged(activity, uuid)
        profileStore.groupName = groupTag
        profileStore.proxyName = outboundTag
        profileStore.mode = mode
        // Both config checks reply with the same text, so the reply does not tell which check
        // failed.
        if (!ensureProcessingConfig(uuid, path)) {
            result.success("config missing for profile $uuid")
            return
        }
        if (!hasNonEmptyConfig(uuid)) {
            result.success("config missing for profile $uuid")
            return
        }
        // 这里需要调用内核启动检测
        if (isServiceRunningNow()) {
            stopClashService(
                activity,
                "start_before_previous_stopped"
            )
            // If waitForServiceStopped(5000, 100) returns false, the thrown exception is caught by
            // the outer runCatching, nothing is launched and its message is the reply.
            val stopped = waitForServiceStopped(5000, 100)
            if (!stopped) {
                throw IllegalStateException("service stop timeout")
            }
        }
        // A non-null return is an error text; throwing it routes it through onFailure as the
        // reply.
        val error = launchClashService()
        if (error != null) throw IllegalStateException(error)
        result.success(true)
    }.onFailure { result.success(it.message ?: "start service failed") }
}
