package com.renbefen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renbefen.app.core.util.common.log.Log
import com.renbefen.app.util.StartResult
import com.renbefen.app.util.startClashService

/**
 * Boot reconnect: enabled from the UI (set_boot_reconnect), it starts the proxy service again after
 * the device boots or the app is updated. Without the VPN consent it can only log.
 */
class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                when (val result = context.startClashService()) {
                    is StartResult.NeedVpnPermission -> Log.w("[keep-alive] boot reconnect needs VPN consent")
                    is StartResult.Blocked -> Log.w("[keep-alive] boot reconnect blocked: ${result.reason}")
                    StartResult.Started -> Log.i("[keep-alive] boot reconnect started")
                }
            }
        }
    }
}
