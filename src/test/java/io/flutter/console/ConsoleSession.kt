package io.flutter.console

import com.renbefen.app.AppHost
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app started under Robolectric with the Dart console on stdin (see README): each line is a
 * channel call, ":back" presses the back button, ":quit" (or the end of input) stops.
 */
@RunWith(RobolectricTestRunner::class)
class ConsoleSession {
    @Test
    fun run() {
        val host = AppHost()
        val console = DartConsole(host.activity.flutterEngine!!, System.out)
        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(":quit")
        }.apply { isDaemon = true }.start()
        println("ready: <channel> <method> [JSON arguments], :back, :quit")
        while (true) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            when {
                line == null -> host.pump()
                line.trim() == ":quit" -> break
                line.trim() == ":back" -> host.activity.onBackPressedDispatcher.onBackPressed()
                line.isNotBlank() && !console.handleLine(line) -> println("!! expected: <channel> <method> [JSON arguments]")
            }
        }
        host.pumpUntil(2_000)
        host.close()
    }

    companion object {
        /** Starts the chat stand-in, points the chat SDK at it, and runs the session. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ProcessBuilder("node", "stubs/chat-server/server.js", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val result = try {
                val port = server.inputStream.bufferedReader().readLine()?.removePrefix("listening ")?.trim()
                    ?: error("the chat stand-in did not start (npm ci --prefix stubs/chat-server)")
                val base = "http://127.0.0.1:$port"
                System.setProperty("crisp.socket.url", base)
                System.setProperty("crisp.settings.url", "$base/client/website/")
                System.setProperty("crisp.image.url", base)
                System.setProperty("crisp.game.url", "$base/game/")
                JUnitCore.runClasses(ConsoleSession::class.java)
            } finally {
                // Stopped before exit: the stand-in shares this process's stderr, which Maven waits on.
                server.destroy()
            }
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
