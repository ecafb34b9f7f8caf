/*
 * Stand-in for the native proxy core (a JNI library in the real app) behind Bridge.
 * It loads a profile's config.yaml (SnakeYAML): its proxies, proxy groups, proxy and rule providers
 * and mode. It keeps each selector's choice, measures delays by a timed TCP connection to each
 * proxy's server and port (then sends a probe request whose bytes feed the traffic counters),
 * keeps each override slot's JSON (a higher slot's mode over a lower one's over the profile's),
 * closes its open connections on a reset, and hands its log lines to one listener. Answers cross as JSON strings, as over the real JNI;
 * an unknown group or provider throws IllegalArgumentException.
 */
package com.renbefen.app.core.bridge

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.yaml.snakeyaml.Yaml

object Bridge {
    private const val GLOBAL = "GLOBAL"
    private const val DEFAULT_TEST_URL = "http://www.gstatic.com/generate_204"
    private const val DEFAULT_TIMEOUT = 5000

    private class Node(val name: String, val type: String, val server: String?, val port: Int)

    private class Group(
        val name: String, val type: String, val proxies: List<String>, val use: List<String>,
        val url: String, val timeout: Int,
    )

    private class Provider(
        val name: String, val type: String, val vehicle: String, val url: String?, val file: File,
        var updatedAt: Long, var proxies: List<Node>,
    )

    private class Profile(val dir: File?, val modified: Long, val length: Long, val config: Map<*, *>) {
        val nodes = LinkedHashMap<String, Node>()
        val groups = LinkedHashMap<String, Group>()
        val providers = ArrayList<Provider>()
    }

    private val lock = Any()
    private val overrides = mutableMapOf<Int, String>()
    private var profile = Profile(null, 0, 0, emptyMap<String, Any>())
    private val selections = HashMap<String, String>()
    private val delays = ConcurrentHashMap<String, Int>()
    private val upload = AtomicLong()
    private val download = AtomicLong()
    private val connections = ConcurrentHashMap.newKeySet<Socket>()

    @Volatile
    private var logListener: ((level: String, message: String) -> Unit)? = null

    fun nativeWriteOverride(slot: Int, content: String) {
        synchronized(overrides) { overrides[slot] = content }
    }

    fun nativeReadOverride(slot: Int): String {
        return synchronized(overrides) { overrides[slot] ?: "{}" }
    }

    fun nativeClearOverride(slot: Int) {
        synchronized(overrides) { overrides.remove(slot) }
    }

    fun nativeSubscribeLogcat(listener: ((level: String, message: String) -> Unit)?) {
        logListener = listener
    }

    /** Loads `<path>/config.yaml`; the same unchanged file is kept as loaded, with its selections. */
    fun nativeLoad(path: String) {
        val dir = File(path)
        val file = dir.resolve("config.yaml")
        synchronized(lock) {
            if (profile.dir == dir && profile.modified == file.lastModified() && profile.length == file.length()) return
            val next = Profile(dir, file.lastModified(), file.length(), readYaml(file))
            for (item in next.config.list("proxies")) parseNode(item)?.let { next.nodes[it.name] = it }
            for ((name, value) in next.config.map("proxy-providers")) next.providers += parseProvider(next, "Proxy", name, value)
            for ((name, value) in next.config.map("rule-providers")) next.providers += parseProvider(next, "Rule", name, value)
            for (item in next.config.list("proxy-groups")) {
                val group = item as? Map<*, *> ?: continue
                val name = group["name"]?.toString() ?: continue
                next.groups[name] = Group(
                    name, typeOf(group["type"]), group.list("proxies").map(Any?::toString),
                    group.list("use").map(Any?::toString), group["url"]?.toString() ?: DEFAULT_TEST_URL,
                    (group["timeout"] as? Number)?.toInt() ?: DEFAULT_TIMEOUT,
                )
            }
            if (profile.dir != dir) {
                selections.clear()
                delays.clear()
            }
            profile = next
        }
        log("info", "profile loaded from $path: ${profile.nodes.size} proxies, ${profile.groups.size} groups")
    }

    /** Closes every connection the core holds open; answers "closed=<count>". */
    fun nativeReset(): String {
        val open = connections.toList()
        open.forEach { runCatching { it.close() } }
        connections.removeAll(open.toSet())
        log("info", "reset: ${open.size} connections closed")
        return "closed=${open.size}"
    }

    fun nativeQueryTunnelState(): String = buildJsonObject { put("mode", mode()) }.toString()

    fun nativeQueryTrafficTotal(): Long = upload.get() + download.get()

    fun nativeQueryConfiguration(): String = synchronized(lock) {
        buildJsonObject {
            put("mode", mode())
            put("mixedPort", (profile.config["mixed-port"] as? Number)?.toInt())
            put("allowLan", profile.config["allow-lan"] == true)
        }.toString()
    }

    /** Group names in the profile's order; GLOBAL comes first in global mode. */
    fun nativeQueryGroupNames(excludeNotSelectable: Boolean): String = synchronized(lock) {
        val names = (if (mode() == "global") listOf(GLOBAL) else emptyList()) + profile.groups.keys
        JsonArray(
            names.filter { !excludeNotSelectable || group(it).type == "Selector" }.map { JsonPrimitive(it) }
        ).toString()
    }

    /** [sort] is "Default" (as configured), "Title" (by name) or "Delay" (measured ones first). */
    fun nativeQueryGroup(name: String, sort: String): String = synchronized(lock) {
        val group = group(name)
        val members = members(group).map { Triple(it, typeOfMember(it), delayOf(it, HashSet())) }
        val sorted = when (sort) {
            "Title" -> members.sortedBy { it.first.lowercase() }
            "Delay" -> members.sortedBy { if (it.third > 0) it.third else Int.MAX_VALUE }
            else -> members
        }
        buildJsonObject {
            put("type", group.type)
            put("proxies", buildJsonArray {
                for ((member, type, delay) in sorted) add(buildJsonObject {
                    put("name", member)
                    put("type", type)
                    put("delay", delay)
                })
            })
            put("now", now(group))
        }.toString()
    }

    fun nativePatchSelector(group: String, name: String): Boolean {
        synchronized(lock) {
            val target = group(group)
            if (target.type != "Selector" || name !in members(target)) return false
            selections[group] = name
        }
        log("info", "$group selects $name")
        return true
    }

    /** Tests every proxy the group reaches, in parallel, and keeps each delay (0 when unreachable). */
    fun nativeHealthCheck(name: String) {
        val (nodes, url, timeout) = synchronized(lock) {
            val group = group(name)
            Triple(leaves(group, HashSet()).distinctBy { it.name }, group.url, group.timeout)
        }
        runBlocking(Dispatchers.IO) {
            nodes.map { node -> async { node to testDelay(node, url, timeout) } }.awaitAll()
        }.forEach { (node, delay) -> delays[node.name] = delay }
        log("info", "health check of $name: ${nodes.count { (delays[it.name] ?: 0) > 0 }}/${nodes.size} reachable")
    }

    fun nativeQueryProviders(): String = synchronized(lock) {
        JsonArray(profile.providers.map {
            buildJsonObject {
                put("name", it.name)
                put("type", it.type)
                put("vehicleType", it.vehicle)
                put("updatedAt", it.updatedAt)
            }
        }).toString()
    }

    /** Fetches an HTTP provider again into its file, or rereads a file provider. */
    fun nativeUpdateProvider(type: String, name: String) {
        val provider = synchronized(lock) {
            profile.providers.firstOrNull { it.type == type && it.name == name }
        } ?: throw IllegalArgumentException("provider not found: $name")
        if (provider.vehicle == "HTTP") {
            val connection = URL(provider.url).openConnection() as HttpURLConnection
            connection.connectTimeout = DEFAULT_TIMEOUT
            connection.readTimeout = DEFAULT_TIMEOUT
            try {
                if (connection.responseCode !in 200..299) {
                    throw IOException("provider $name: HTTP ${connection.responseCode}")
                }
                val body = connection.inputStream.use { it.readBytes() }
                download.addAndGet(body.size.toLong())
                provider.file.parentFile?.mkdirs()
                provider.file.writeBytes(body)
            } finally {
                connection.disconnect()
            }
        } else if (!provider.file.exists()) {
            throw IOException("provider $name: ${provider.file} missing")
        }
        synchronized(lock) {
            provider.updatedAt = if (provider.vehicle == "HTTP") System.currentTimeMillis() else provider.file.lastModified()
            if (provider.type == "Proxy") provider.proxies = readProviderProxies(provider.file)
        }
        log("info", "provider $name updated")
    }

    private fun log(level: String, message: String) {
        logListener?.invoke(level, message)
    }

    private fun mode(): String {
        val modes = synchronized(overrides) {
            overrides.toSortedMap().values.map {
                runCatching { Json.parseToJsonElement(it).jsonObject["mode"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            }
        }
        return modes.lastOrNull { it != null } ?: profile.config["mode"]?.toString()?.lowercase() ?: "rule"
    }

    private fun group(name: String): Group {
        profile.groups[name]?.let { return it }
        if (name != GLOBAL) throw IllegalArgumentException("group not found: $name")
        val all = listOf("DIRECT", "REJECT") + profile.nodes.keys +
            profile.providers.flatMap { p -> p.proxies.map { it.name } } + profile.groups.keys
        return Group(GLOBAL, "Selector", all, emptyList(), DEFAULT_TEST_URL, DEFAULT_TIMEOUT)
    }

    private fun members(group: Group): List<String> {
        return (group.proxies + profile.providers.filter { it.type == "Proxy" && it.name in group.use }
            .flatMap { p -> p.proxies.map { it.name } }).distinct()
    }

    private fun node(name: String): Node? {
        return when (name) {
            "DIRECT" -> Node(name, "Direct", null, 0)
            "REJECT" -> Node(name, "Reject", null, 0)
            else -> profile.nodes[name] ?: profile.providers.firstNotNullOfOrNull { p -> p.proxies.firstOrNull { it.name == name } }
        }
    }

    private fun typeOfMember(name: String) = profile.groups[name]?.type ?: node(name)?.type ?: "Unknown"

    private fun delayOf(name: String, visiting: MutableSet<String>): Int {
        val group = profile.groups[name] ?: return delays[name] ?: 0
        if (!visiting.add(name)) return 0
        return delayOf(now(group), visiting)
    }

    private fun now(group: Group): String {
        val members = members(group)
        return when (group.type) {
            "Selector" -> selections[group.name]?.takeIf { it in members }
            "URLTest" -> members.filter { delayOf(it, HashSet()) > 0 }.minByOrNull { delayOf(it, HashSet()) }
            "Fallback" -> members.firstOrNull { delayOf(it, HashSet()) > 0 }
            else -> null
        } ?: members.firstOrNull() ?: ""
    }

    private fun leaves(group: Group, visited: MutableSet<String>): List<Node> {
        if (!visited.add(group.name)) return emptyList()
        return members(group).flatMap { member ->
            profile.groups[member]?.let { leaves(it, visited) } ?: listOfNotNull(node(member)?.takeIf { it.server != null })
        }
    }

    private fun testDelay(node: Node, url: String, timeout: Int): Int {
        val start = System.nanoTime()
        val connection = Socket().also(connections::add)
        try {
            return measure(connection, node, url, timeout, start)
        } finally {
            connections.remove(connection)
        }
    }

    private fun measure(connection: Socket, node: Node, url: String, timeout: Int, start: Long): Int {
        connection.use { socket ->
            val delay = try {
                socket.connect(InetSocketAddress(node.server, node.port), timeout)
                ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
            } catch (e: IOException) {
                log("warning", "${node.name} unreachable: ${e.message}")
                return 0
            }
            try {
                val probe = "HEAD $url HTTP/1.1\r\nHost: ${URI(url).host}\r\nConnection: close\r\n\r\n".toByteArray()
                socket.soTimeout = timeout
                socket.getOutputStream().write(probe)
                upload.addAndGet(probe.size.toLong())
                socket.shutdownOutput()
                val buffer = ByteArray(4096)
                while (true) {
                    val n = socket.getInputStream().read(buffer)
                    if (n <= 0) break
                    download.addAndGet(n.toLong())
                }
            } catch (e: IOException) {
                log("debug", "${node.name} probe: ${e.message}")
            }
            log("debug", "${node.name} delay $delay ms")
            return delay
        }
    }

    private fun readYaml(file: File): Map<*, *> = file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *> ?: emptyMap<String, Any>()

    private fun readProviderProxies(file: File): List<Node> {
        if (!file.exists()) return emptyList()
        return readYaml(file).list("proxies").mapNotNull(::parseNode)
    }

    private fun parseProvider(profile: Profile, type: String, name: Any?, value: Any?): Provider {
        val map = value as? Map<*, *> ?: emptyMap<String, Any>()
        val vehicle = if (map["type"]?.toString() == "http") "HTTP" else "File"
        val file = profile.dir!!.resolve(map["path"]?.toString() ?: "providers/$name.yaml").normalize()
        val proxies = if (type == "Proxy") readProviderProxies(file) else emptyList()
        return Provider(name.toString(), type, vehicle, map["url"]?.toString(), file, if (file.exists()) file.lastModified() else 0, proxies)
    }

    private fun parseNode(item: Any?): Node? {
        val map = item as? Map<*, *> ?: return null
        val name = map["name"]?.toString() ?: return null
        return Node(name, typeOf(map["type"]), map["server"]?.toString(), (map["port"] as? Number)?.toInt() ?: 0)
    }

    private fun typeOf(type: Any?): String = when (type?.toString()?.lowercase()) {
        "ss" -> "Shadowsocks"
        "ssr" -> "ShadowsocksR"
        "snell" -> "Snell"
        "socks5" -> "Socks5"
        "http" -> "Http"
        "vmess" -> "Vmess"
        "vless" -> "Vless"
        "trojan" -> "Trojan"
        "hysteria" -> "Hysteria"
        "hysteria2" -> "Hysteria2"
        "tuic" -> "Tuic"
        "wireguard" -> "WireGuard"
        "direct" -> "Direct"
        "reject" -> "Reject"
        "relay" -> "Relay"
        "select" -> "Selector"
        "fallback" -> "Fallback"
        "url-test" -> "URLTest"
        "load-balance" -> "LoadBalance"
        else -> "Unknown"
    }

    private fun Map<*, *>.list(key: String): List<Any?> = this[key] as? List<*> ?: emptyList<Any>()

    private fun Map<*, *>.map(key: String): Map<*, *> = this[key] as? Map<*, *> ?: emptyMap<String, Any>()
}
