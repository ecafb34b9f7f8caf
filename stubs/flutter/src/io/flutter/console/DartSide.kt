/*
 * Stand-in for the app's Dart side (the Flutter UI, not in this repository): it calls the Android
 * channels through the engine's messenger as Dart's MethodChannel/EventChannel would, and records
 * what Android sends back (replies, events, and calls Android makes on Dart such as back or
 * setPayResult).
 */
package io.flutter.console

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import java.util.concurrent.CopyOnWriteArrayList

class DartSide(private val engine: FlutterEngine, private val listener: (Message) -> Unit = {}) {
    /** What Android sent to Dart: a method call (call != null) or a stream event on [channel]. */
    data class Message(val channel: String, val call: MethodCall?, val event: Any?)

    /** A reply to one Dart call; [done] turns true when Android has answered. */
    class Reply(val channel: String, val method: String) {
        @Volatile var done = false
        @Volatile var notImplemented = false
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null
        @Volatile var errorMessage: String? = null
        @Volatile var errorDetails: Any? = null
    }

    val received = CopyOnWriteArrayList<Message>()

    init {
        engine.dartExecutor.setDartHandler { channel, message ->
            val msg = if (message is MethodCall) Message(channel, message, null)
            else Message(channel, null, (message as Array<*>)[0])
            received += msg
            listener(msg)
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null, onReply: (Reply) -> Unit = {}): Reply {
        val reply = Reply(channel, method)
        engine.dartExecutor.sendFromDart(channel, MethodCall(method, arguments)) { envelope ->
            val parts = envelope as Array<*>?
            when (parts?.size) {
                null -> reply.notImplemented = true
                1 -> reply.value = parts[0]
                else -> {
                    reply.errorCode = parts[0] as String?
                    reply.errorMessage = parts[1] as String?
                    reply.errorDetails = parts[2]
                }
            }
            reply.done = true
            onReply(reply)
        }
        return reply
    }

    /** Subscribes to an event channel, as a Dart stream's listen does. */
    fun listen(channel: String, arguments: Any? = null) = call(channel, "listen", arguments)

    fun events(channel: String) = received.filter { it.channel == channel && it.call == null }.map { it.event }

    fun calls(channel: String) = received.filter { it.channel == channel }.mapNotNull { it.call }
}
