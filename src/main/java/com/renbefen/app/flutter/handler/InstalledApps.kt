/*
 * Builds a list of installed applications, leaving out this app itself, and sends it over the
 * method channel. Each entry is a map holding the label, the package name, a system flag and the
 * icon as PNG bytes. The list is sorted before it is sent, and any failure becomes a
 * get_installed_apps_failed error.
 */
package com.renbefen.app.flutter.handler

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import io.flutter.plugin.common.MethodChannel

/**
 * 获取已安装应用列表处理器
 */
class InstalledApps(
    private val handler: MethodHandler,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        runCatching {
            val pm = handler.activity.packageManager
            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            val list = apps
                .filter { it.packageName != handler.activity.packageName }
                .map { app ->
                    val label = pm.getApplicationLabel(app).toString()
                    // FLAG_SYSTEM marks apps installed on the system image; user-installed apps
                    // give false.
                    val isSystem = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    // Each icon is drawn onto a 96 by 96 bitmap and encoded as PNG; if this
                    // throws, that entry gets a null icon and the rest of the list still builds.
                    val icon = try {
                        val drawable = pm.getApplicationIcon(app.packageName)
                        val bitmap = android.graphics.Bitmap.createBitmap(96, 96, android.graphics.Bitmap.Config.ARGB_8888)
                        val canvas = android.graphics.Canvas(bitmap)
                        drawable.setBounds(0, 0, 96, 96)
                        drawable.draw(canvas)
                        val stream = java.io.ByteArrayOutputStream()
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 80, stream)
                        bitmap.recycle()
                        stream.toByteArray()
                    } catch (e: Exception) { null }
                    mapOf(
                        "label" to label,
                        "packageName" to app.packageName,
                        "isSystem" to isSystem,
                        "icon" to icon,
                    )
                }
                .sortedWith(compareBy<Map<String, Any?>>({ it["label"] as String }, { it["packageName"] as String }))
            result.success(list)
        }.onFailure { result.error("get_installed_apps_failed", it.message, null) }
    }
}
