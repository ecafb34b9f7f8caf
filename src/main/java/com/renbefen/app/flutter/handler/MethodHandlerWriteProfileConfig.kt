/*
 * Copies a temporary config file into the profile's processing directory as config.yaml and, when
 * validatedPath is not blank, to that path too. The UUID comes from resolveProfileUuid; a null
 * UUID replies with a message and returns. Otherwise the reply is an empty string on success, or
 * the exception message, or "invalid config" when the message is null.
 */
package com.renbefen.app.flutter.handler

import android.util.Log
import com.renbefen.app.service.util.processingDir
import com.renbefen.app.service.store.ServiceStore
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal suspend fun MethodHandler.writeProfileConfig(
    profileId: String?,
    validatedPath: String,
    filePath: String,
    result: MethodChannel.Result,
) {
    // The value of this try is the reply text sent at the end.
    val err = try {
        val profileStore = ServiceStore(activity)
        val uuid = resolveProfileUuid(profileId, validatedPath, filePath, profileStore)
        if (uuid == null) {
            result.success("profile id missing")
            // This return leaves the function, so the final result.success is not reached and only
            // one reply is sent.
            return
        }

        val src = File(filePath)
        if (!src.exists()) {
            throw IllegalStateException("temp config missing: $filePath")
        }

        // The providers subdirectory is created alongside the work directory.
        val workDir = activity.processingDir.resolve(uuid.toString())
        if (!workDir.exists()) workDir.mkdirs()
        if (!workDir.resolve("providers").exists()) {
            workDir.resolve("providers").mkdirs()
        }
        val dest = File(workDir, "config.yaml")
        val target = if (validatedPath.isBlank()) null else File(validatedPath)
        // The bytes are read once and written to both destinations, so both get the same content.
        val content = src.readBytes()
        dest.outputStream().use { it.write(content) }
        target?.let { file ->
            val parent = file.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            file.outputStream().use { it.write(content) }
        }
        ""
    } catch (e: Exception) {
        Log.w("A/MethodHandler", e)
        e.message ?: "invalid config"
    }

    result.success(err)
}
