/*
 * Stand-in for the app's Dart UI as a console: each line typed names a channel, a method and
 * optional JSON arguments ("com.hiddify.app/method start {"profileId": "..."}"); the call goes to
 * Android through DartSide and its reply is printed, as is everything Android sends to Dart
 * (events of listened channels, back, setPayResult). "<channel> listen" subscribes to an event
 * channel.
 */
package io.flutter.console

import io.flutter.embedding.engine.FlutterEngine
import java.io.PrintStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class DartConsole(engine: FlutterEngine, private val out: PrintStream) {
    val dart = DartSide(engine) { msg ->
        if (msg.call != null) print("<- ${msg.channel} ${msg.call.method} ${json(msg.call.arguments)}")
        else print("<- ${msg.channel} event ${json(msg.event)}")
    }

    /** Runs one typed line; false when the line is not a channel call. */
    fun handleLine(line: String): Boolean {
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        if (parts.size < 2) return false
        val arguments = try {
            parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
        } catch (e: Exception) {
            print("!! bad JSON arguments: ${e.message}")
            return true
        }
        dart.call(parts[0], parts[1], arguments) { reply ->
            val text = when {
                reply.notImplemented -> "not implemented"
                reply.errorCode != null ->
                    "error ${reply.errorCode} ${json(reply.errorMessage)} ${json(reply.errorDetails)}"
                else -> "success ${json(reply.value)}"
            }
            print("-> ${reply.channel} ${reply.method}: $text")
        }
        return true
    }

    private fun print(text: String) = synchronized(out) { out.println(text); out.flush() }

    companion object {
        /** JSON values as the Dart codec delivers them: maps, lists, numbers, strings, booleans, null. */
        fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it as String)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            else -> value
        }

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            is ByteArray -> JSONObject.quote("<${value.size} bytes>")
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
            is Collection<*> -> value.joinToString(",", "[", "]") { json(it) }
            is Array<*> -> value.joinToString(",", "[", "]") { json(it) }
            is Number, is Boolean -> value.toString()
            else -> JSONObject.quote(value.toString())
        }
    }
}
