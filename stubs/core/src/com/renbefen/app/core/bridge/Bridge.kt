/*
 * Stand-in for the native proxy core (a JNI library in the real app) behind Bridge.
 * It keeps each override slot's JSON as the core would.
 */
package com.renbefen.app.core.bridge

object Bridge {
    private val overrides = mutableMapOf<Int, String>()

    fun nativeWriteOverride(slot: Int, content: String) {
        synchronized(overrides) { overrides[slot] = content }
    }

    fun nativeReadOverride(slot: Int): String {
        return synchronized(overrides) { overrides[slot] ?: "{}" }
    }
}
