package com.renbefen.app.flutter.handler

import android.util.Log
import com.renbefen.app.BaseActivity
import com.renbefen.app.core.Clash
import com.renbefen.app.core.model.TunnelState
import com.renbefen.app.service.store.ServiceStore
import com.renbefen.app.util.withClash
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
用于 Flutter 与 Android 之间的通信
 */
class ActiveGroupsChannel(val activity: BaseActivity, val scope: CoroutineScope) :
    FlutterPlugin, MethodChannel.MethodCallHandler {

    private val modeList = listOf(
        TunnelState.Mode.Rule, TunnelState.Mode.Direct, TunnelState.Mode.Global
    )

    var methodChannel: MethodChannel? = null
    var channel: EventChannel? = null

    /**
     * Set when Flutter starts listening and cleared on detach; initializeClashMode and
     * updateClashMode send through it, so anything they send while it is null is dropped.
     */
    var event: EventChannel.EventSink? = null
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val methodChannel = MethodChannel(binding.binaryMessenger, "com.hiddify.app/active-method")
        this.methodChannel = methodChannel
        methodChannel.setMethodCallHandler(this)

        val channel = EventChannel(binding.binaryMessenger, "com.hiddify.app/active-groups")
        this.channel = channel
        channel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                Log.e("A/ActiveGroupsChannel", "onListen $arguments")
                event = events!!
                // Hands the same sink and scope to the activity's groupsReceiver, so it can push
                // its own values on this stream.
                activity.groupsReceiver.attach(scope, events)
            }

            override fun onCancel(arguments: Any?) {
                Log.e("A/ActiveGroupsChannel", "onCancel $arguments")
            }
        })
    }

    /**
     * Unregisters both handlers so the messenger stops calling this object, and clears the sink so
     * later mode updates go nowhere.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        event = null
        channel?.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "switch_mode" -> {
                // The reply is sent from the coroutine once the work finishes, so Flutter's call
                // stays pending until then.
                scope.launch {
                    try {
                        // A non-String argument throws here, and the catch below answers it as
                        // an error.
                        val mode = call.arguments as String
                        Log.e("A/ActiveGroupsChannel", "mode:$mode")
                        withClash {
                            // The session override is read first so that only its mode changes
                            // before it is written back.
                            val oldOverride = queryOverride(Clash.OverrideSlot.Session)
                            // The raw string is stored as given, so "direct" is saved as "direct"
                            // even though the override below becomes Rule.
                            ServiceStore(activity).mode = mode
                            // Only the exact string "global" selects Global; every other value,
                            // such as "rule" or "direct", selects Rule.
                            if (mode == "global") {
                                oldOverride.mode =
                                    TunnelState.Mode.Global
                            } else {
                                oldOverride.mode =
                                    TunnelState.Mode.Rule
                            }
                            patchOverride(Clash.OverrideSlot.Session, oldOverride)

                        }
                    } catch (e: Throwable) {
                        // Wrapped so that a throw while answering cannot escape the coroutine.
                        runCatching { result.error("switch_mode_failed", e.message, null) }
                        return@launch
                    }

                    // Reached only when the switch finished without throwing; this try also keeps
                    // a throw from answering inside the coroutine.
                    try {
                        result.success(true)
                    } catch (_: Throwable) {
                    }
                }
            }

            else -> {
                // Any other method name is answered as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * Pushes the current session mode to Flutter: Rule is sent as "Rule", and Direct or Global are
     * both sent as "global".
     */
    fun initializeClashMode() {
        scope.launch {
            val mode = withClash {
                queryOverride(Clash.OverrideSlot.Session).mode
            }
            Log.e("A/ActiveGroupsChannel", "modeList:$modeList , currentMode:$mode")
            event?.success(
                if (mode == TunnelState.Mode.Rule) "Rule" else "global"
            )
        }
    }

    /**
     * Uses the same query and mapping as initializeClashMode; the only difference is the when
     * expression in place of the if.
     */
    fun updateClashMode() {
        scope.launch {
            val newMode = withClash {
                queryOverride(Clash.OverrideSlot.Session).mode
            }

            Log.e("A/ActiveGroupsChannel", "newMode:$newMode")

            event?.success(
                when (newMode) {
                    TunnelState.Mode.Rule -> {
                        "Rule"
                    }

                    else -> {
                        "global"
                    }
                }
            )
        }
    }
}
