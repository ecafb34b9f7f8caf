/*
 * Serves the service.status event channel. Each listen starts one coroutine in the given scope
 * that collects the running flag. For every value it reads the current profile on the IO
 * dispatcher and sends a map with "running" and "profile". A new listen, a cancel or detaching
 * from the engine stops the previous collector.
 */
package com.renbefen.app.flutter.handler

import com.renbefen.app.BaseActivity
import com.renbefen.app.remote.Remote
import com.renbefen.app.remote.StatusClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Streams the proxy service's state to Dart: whether it runs and the running profile. */
class EventHandler(val activity: BaseActivity, val scope: CoroutineScope) : FlutterPlugin {
    private var channel: EventChannel? = null
    private var job: Job? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = EventChannel(binding.binaryMessenger, "com.hiddify.app/service.status").apply {
            setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Cancelling first keeps a repeated listen from leaving two collectors sending
                    // to sinks.
                    job?.cancel()
                    job = scope.launch {
                        Remote.broadcasts.clashRunning.collect { running ->
                            val profile = withContext(Dispatchers.IO) { StatusClient(activity, false).currentProfile() }
                            // Throws if Flutter passed a null sink.
                            events!!.success(mapOf("running" to running, "profile" to profile))
                        }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    job?.cancel()
                }
            })
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        job?.cancel()
        // Clearing the handler stops later listen calls from starting new jobs.
        channel?.setStreamHandler(null)
    }
}
