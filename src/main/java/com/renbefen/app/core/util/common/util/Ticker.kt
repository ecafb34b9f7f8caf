/*
 * Builds a channel that receives the current wall-clock time in milliseconds, then waits the given
 * period before sending again, for as long as the launching scope stays active.
 */
package com.renbefen.app.core.util.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun CoroutineScope.ticker(period: Long): ReceiveChannel<Long> {
    // A rendezvous channel, so each send suspends until a consumer receives, and the period delay
    // only starts after the previous tick has been taken.
    val channel = Channel<Long>()

    launch {
        try {
            while (isActive) {
                channel.send(System.currentTimeMillis())
                delay(period)
            }
        } catch (e: Exception) {
            // channel closed or scope cancelled
        }
    }

    return channel
}
