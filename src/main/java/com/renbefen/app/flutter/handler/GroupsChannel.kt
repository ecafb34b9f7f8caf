package com.renbefen.app.flutter.handler

import com.renbefen.app.core.model.ProxySort
import com.renbefen.app.util.withClash
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Streams every proxy group of the loaded profile to Dart, when it listens and on each update. */
class GroupsChannel(val scope: CoroutineScope) : FlutterPlugin {
    private var channel: EventChannel? = null
    private val receiver = GroupsReceiver(excludeNotSelectable = false)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = EventChannel(binding.binaryMessenger, "com.hiddify.app/groups").apply {
            setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    receiver.attach(scope, events!!)
                }

                override fun onCancel(arguments: Any?) = receiver.detach()
            })
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setStreamHandler(null)
        receiver.detach()
    }

    fun updateGroups() = receiver.update()
}

/**
 * Sends the proxy groups (only the selectable ones when [excludeNotSelectable]) to the Dart stream
 * it is attached to: once at attach and again on each update. Nothing is sent while the
 * background service cannot be reached.
 */
class GroupsReceiver(private val excludeNotSelectable: Boolean = true) {
    private var scope: CoroutineScope? = null
    private var sink: EventChannel.EventSink? = null

    fun attach(scope: CoroutineScope, sink: EventChannel.EventSink) {
        this.scope = scope
        this.sink = sink
        update()
    }

    fun detach() {
        sink = null
    }

    fun update() {
        val scope = scope ?: return
        val sink = sink ?: return
        scope.launch {
            runCatching { queryGroups() }.onSuccess { sink.success(it) }
        }
    }

    private suspend fun queryGroups(): List<Map<String, Any?>> = withClash {
        queryProxyGroupNames(excludeNotSelectable).map { name ->
            val group = queryProxyGroup(ProxySort.Default, name)
            mapOf(
                "tag" to name,
                "type" to group.type.name,
                "selected" to group.now,
                "items" to group.proxies.map {
                    mapOf("tag" to it.name, "type" to it.type.name, "urlTestDelay" to it.delay)
                },
            )
        }
    }
}
