package com.renbefen.app.service

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** 127.0.0.1 endpoints the tests point the profiles at; close() stops them all. */
class Listeners : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val sockets = mutableListOf<ServerSocket>()
    private val servers = mutableListOf<HttpServer>()

    /** A proxy server that answers each probe with a short reply. */
    fun proxy(): Int {
        val socket = ServerSocket(0, 50, loopback).also(sockets::add)
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                client.use {
                    it.getInputStream().readBytes()
                    it.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".toByteArray())
                }
            }
        }
        return socket.localPort
    }

    /** A port nothing listens on. */
    fun closedPort(): Int = ServerSocket(0, 1, loopback).use { it.localPort }

    /** An HTTP server answering [path] with [body] and [headers]. */
    fun http(path: String, body: String, headers: Map<String, String> = emptyMap()): String {
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0).also(servers::add)
        server.createContext(path) { exchange ->
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}$path"
    }

    override fun close() {
        sockets.forEach(ServerSocket::close)
        servers.forEach { it.stop(0) }
    }
}
