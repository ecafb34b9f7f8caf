/*
 * Lets coroutines wait for a value that another thread supplies later. A waiter parks its
 * continuation as a ResourceCallback in callbacks, and a non-null set resumes all waiters and
 * empties the set. ResourceCancellation removes the callback of a cancelled waiter. All access to
 * value and callbacks locks on the Resource itself, including the removal.
 */
package com.renbefen.app.remote

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A value that may not be there yet: get suspends until set gives one, and set(null) takes it
 * away again.
 */
class Resource<T : Any> {
    @JvmField
    val callbacks = LinkedHashSet<ResourceCallback>()
    private var value: T? = null

    /** The value now, without waiting. */
    val current: T?
        get() = synchronized(this) { value }

    fun set(value: T?) {
        val waiting = synchronized(this) {
            this.value = value
            // set(null) resumes nobody; waiters stay parked until a non-null value arrives.
            if (value == null) return
            callbacks.toList().also { callbacks.clear() }
        }
        @Suppress("UNCHECKED_CAST")
        waiting.forEach { (it.continuation as CancellableContinuation<T>).resume(value!!) }
    }

    suspend fun get(): T {
        synchronized(this) { value?.let { return it } }
        return suspendCancellableCoroutine { continuation ->
            val callback = ResourceCallback(continuation)
            // Checked again under the lock, so a set landing between the fast check and
            // registering is not missed: either the value is seen here or set finds the callback.
            val current = synchronized(this) { value.also { if (it == null) callbacks.add(callback) } }
            if (current != null) {
                continuation.resume(current)
            } else {
                @Suppress("UNCHECKED_CAST")
                continuation.invokeOnCancellation(ResourceCancellation(this, callback) as (Throwable?) -> Unit)
            }
        }
    }
}
