/*
 * Records a successful boot for BootGuard by setting failure_count to zero and storing the current
 * time as last_success_ms, then replies true over the channel.
 */
package com.renbefen.app.flutter.handler

import com.renbefen.app.core.util.common.log.Log
import com.renbefen.app.util.BootGuard
import io.flutter.plugin.common.MethodChannel

/**
 * 标记引导成功处理器
 */
class BootMarkSuccess(private val result: MethodChannel.Result) {
    suspend operator fun invoke() {
        runCatching {
            val now = System.currentTimeMillis()
            BootGuard.prefs.edit()
                .putInt("failure_count", 0)
                .putLong("last_success_ms", now)
                .apply()
            Log.d("[boot-guard] boot marked successful")
            result.success(true)
        }
    }
}
