/*
 * Handles a pay request from Flutter: it logs productId and orderId, replies true at once, and two
 * seconds later sends a fixed failed pay result over payResultChannel.
 */
package com.renbefen.app.flutter.handler

import android.os.Handler
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal fun MethodHandler.onMethodCall4(result: MethodChannel.Result, call: MethodCall) {
    val TAG = "A/MethodHandler"
    runCatching {
        val args = call.arguments as Map<*, *>
        val productId = args["productId"] as String? ?: ""
        val orderId = args["orderId"] as String? ?: ""
        Log.e(TAG, "app pay productId: $productId;orderId:$orderId")
        // 模拟支付
        val payResultMap = HashMap<String, String?>()
        payResultMap["payResult"] = "false"
        payResultMap["payInfo"] = "支付明细"
        // Handler() binds to the calling thread's looper, so the delayed push runs there after the
        // reply.
        Handler().postDelayed({
            payResultChannel.invokeMethod("setPayResult", payResultMap)
        }, 2000L)
        result.success(true)
    }
}
