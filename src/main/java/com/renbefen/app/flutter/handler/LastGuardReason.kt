/*
 * Replies with BootGuard.lastGuardReason exactly as it is stored.
 */
package com.renbefen.app.flutter.handler

import com.renbefen.app.util.BootGuard
import io.flutter.plugin.common.MethodChannel

/**
 * 获取最后危险原因处理器
 */
class LastGuardReason(private val result: MethodChannel.Result) {
    suspend operator fun invoke() {
        runCatching {
            result.success(BootGuard.lastGuardReason)
        }
    }
}
