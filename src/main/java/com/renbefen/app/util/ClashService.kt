package com.renbefen.app.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import com.renbefen.app.BaseActivity
import com.renbefen.app.service.TunService

sealed class StartResult {
    /** The system's VPN consent screen must be accepted first. */
    class NeedVpnPermission(val intent: Intent) : StartResult()

    class Blocked(val reason: String) : StartResult()

    object Started : StartResult()
}

/** Starts the proxy service, unless the VPN consent is still missing or the system refuses. */
fun Context.startClashService(): StartResult {
    VpnService.prepare(this)?.let { return StartResult.NeedVpnPermission(it) }
    return try {
        ContextCompat.startForegroundService(this, Intent(this, TunService::class.java))
        StartResult.Started
    } catch (e: Exception) {
        StartResult.Blocked(e.message ?: e.javaClass.simpleName)
    }
}

fun stopClashService(context: Context, reason: String) {
    TunService.stopReason = reason
    context.stopService(Intent(context, TunService::class.java))
}

/** Runs the VPN consent screen and waits for its answer. */
suspend fun <I, O> BaseActivity.startVPNActivityForResult(contract: ActivityResultContract<I, O>, input: I): O =
    startActivityForResult(contract, input)
