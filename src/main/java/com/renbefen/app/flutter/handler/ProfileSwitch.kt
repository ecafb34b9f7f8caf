/*
 * Makes the given profile the active one in ServiceStore and sends a profile-changed notice. When
 * the active profile actually changed, it also resets that profile's processing directory to an
 * empty skeleton.
 */
package com.renbefen.app.flutter.handler

import android.util.Log
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.service.util.processingDir
import com.renbefen.app.util.sendProfileChanged
import io.flutter.plugin.common.MethodChannel

/**
 * 配置文件切换处理器
 */
class ProfileSwitch(
    private val handler: MethodHandler,
    private val uuid: String,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        val serviceStore = ServiceStore(handler.activity)
        val originUUID = serviceStore.activeProfile
        // A uuid that cannot be resolved is answered as a success carrying "profile id missing",
        // and nothing is stored or sent.
        val resolvedUUID = handler.resolveProfileUuid(uuid, null, null, serviceStore)
            ?: let { result.success("profile id missing"); return }
        serviceStore.activeProfile = resolvedUUID
        // The notice is sent even when the resolved uuid equals the stored one.
        sendProfileChanged(handler.activity, resolvedUUID)
        Log.e("A/MethodHandler", "原来的uuid\ufffd?${originUUID.toString()},内核配置加载\ufffd?uuid:$uuid")

        // A different profile gets a fresh, empty processing directory
        if (originUUID != resolvedUUID) {
            val processingPath = handler.activity.processingDir.resolve(resolvedUUID.toString())
            // Anything already in the directory is removed first, so it ends up holding only an
            // empty config.yaml and a providers folder.
            processingPath.deleteRecursively()
            processingPath.mkdirs()
            processingPath.resolve("config.yaml").createNewFile()
            processingPath.resolve("providers").mkdir()
        }
        // Returns "1" when the stored profile differed from the resolved uuid, otherwise "0".
        result.success(if (originUUID != resolvedUUID) "1" else "0")
    }
}
