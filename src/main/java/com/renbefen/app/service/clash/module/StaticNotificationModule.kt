package com.renbefen.app.service.clash.module

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat

import com.renbefen.app.core.util.common.constants.Components
import com.renbefen.app.core.util.common.constants.Intents
import com.renbefen.app.core.util.common.constants.Permissions
import com.renbefen.app.service.StatusProvider
import com.qs.quicksilver.meta.R

import kotlinx.coroutines.channels.Channel

class StaticNotificationModule(service: Service) : Module(service) {
    private val builder = NotificationCompat.Builder(
        service,
        "clash_status_channel_v2"
    ).apply {
        // set small icon for notification
        setSmallIcon(R.drawable.ic_logo_service)

        // 设置为正在进行的通知，这样用户无法从通知栏中关闭
        setOngoing(true)
        setColor(service.getColor(R.color.color_clash))
        // Each profile load rebuilds and reposts this notification; this keeps the updates silent
        // after the first alert.
        setOnlyAlertOnce(true)
        setShowWhen(false)
        // Show the notification at once instead of letting the system defer foreground-service
        // notifications.
        setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // 创建通知点击事件的 PendingIntent
        val intent = Intent()
            .setComponent(Components.MAIN_ACTIVITY)
            .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        setContentIntent(
            PendingIntent.getActivity(
                /* context = */ service,
                /* requestCode = */ R.id.nf_clash_status,
                /* intent = */ intent,
                /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    override suspend fun run() {
        // CONFLATED merges bursts of broadcasts into one refresh, and trySend never blocks the
        // receiver.
        val profileLoaded = Channel<Unit>(Channel.CONFLATED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                profileLoaded.trySend(Unit)
            }
        }
        registerReceiverCompat(
            service,
            receiver,
            IntentFilter().apply {
                addAction(Intents.ACTION_PROFILE_LOADED)
            },
            Permissions.RECEIVE_SELF_BROADCASTS
        )
        receivers.add(receiver)
        // 每收到一次配置加载广播就刷新前台通知
        while (true) {
            // No foreground notification is posted until the first profile-loaded broadcast
            // arrives.
            profileLoaded.receive()
            val running = StatusProvider.serviceRunning
            val profileName = StatusProvider.currentProfile ?: "Not selected"
            builder.apply {
                setContentTitle(profileName) // 通知标题设置为配置文件名称
                setContentText(service.getText(R.string.running)) // 通知内容固定为运行中
            }
            val notification = builder.build()
            // FOREGROUND_SERVICE_TYPE_SPECIAL_USE exists only from API 34. Calling again with the
            // same id updates the notification in place.
            if (Build.VERSION.SDK_INT >= 34) {
                service.startForeground(
                    R.id.nf_clash_status,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                service.startForeground(R.id.nf_clash_status, notification)
            }
        }
    }
}
