/*
 * Asks BootGuard how the previous process exited and replies with its reason, description,
 * timestamp, pid and importance as a map, or with null when BootGuard returns nothing.
 */
package com.renbefen.app.flutter.handler

import com.renbefen.app.util.BootGuard
import io.flutter.plugin.common.MethodChannel

/**
 * 获取上次进程退出信息处理器
 */
class LastExitInfo(
    private val handler: MethodHandler,
    private val result: MethodChannel.Result,
) {
    suspend operator fun invoke() {
        runCatching {
            val info = BootGuard.getLastExitInfo(handler.activity)
            if (info != null) {
                result.success(mapOf(
                    "reason" to info.reason,
                    "description" to info.description,
                    "timestamp" to info.timestamp,
                    "pid" to info.pid,
                    "importance" to info.importance,
                ))
            } else {
                result.success(null)
            }
        }
    }
}
