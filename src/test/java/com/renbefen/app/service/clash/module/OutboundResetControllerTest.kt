/*
 * Checks OutboundResetController's debounce and retry timing on the coroutine test scheduler. The
 * controller runs in backgroundScope. Its reset action records the virtual time of each call and
 * returns the next scripted result, so the recorded times show exactly when resets ran. observe
 * stands in for a network change: under the controller's lock it sets observed and schedules a run
 * one debounce interval away.
 */
package com.renbefen.app.service.clash.module

import android.net.Network
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class OutboundResetControllerTest {
    private val wifi: Network = ShadowNetwork.newInstance(100)

    /**
     * results is indexed by call count, so each reset uses the next entry. A list shorter than the
     * calls made throws.
     */
    private fun TestScope.controller(results: List<() -> String?>, calls: MutableList<Long>) =
        OutboundResetController(backgroundScope, { it.toString() }, {}) {
            calls += testScheduler.currentTime
            results[calls.size - 1]()
        }

    private fun OutboundResetController.observe(network: Network) = synchronized(lock) {
        observed = network
        scheduleLocked(debounceMs)
    }

    @Test
    fun changesAreDebouncedIntoOneReset() = runTest {
        val calls = mutableListOf<Long>()
        val controller = controller(listOf({ "ok" }), calls)
        repeat(3) {
            controller.observe(wifi)
            testScheduler.advanceTimeBy(200)
        }
        testScheduler.advanceTimeBy(60_000)

        // Changes at 0, 200 and 400 collapse into one reset at 900, which is 500 ms after the last
        // change.
        assertEquals(listOf(900L), calls)
        assertEquals(wifi, controller.applied)
        assertEquals(1L, controller.doneCount)
    }

    @Test
    fun failuresRetryOnTheBackoffScheduleThenGiveUp() = runTest {
        val calls = mutableListOf<Long>()
        val failing = listOf<() -> String?>({ null }, { "panic=core" }, { error("thrown") }, { null })
        val controller = controller(failing, calls)
        controller.observe(wifi)
        testScheduler.advanceTimeBy(60_000)

        // null, "panic=core" and a thrown error all count as failures. Retries fall at 500, 1 500,
        // 4 500 and 14 500 ms, gaps of 1 000, 3 000 and 10 000, and then stop with nothing
        // applied.
        assertEquals(listOf(500L, 1_500L, 4_500L, 14_500L), calls)
        assertEquals(4L, controller.failCount)
        assertEquals(null, controller.applied)
    }

    @Test
    fun successAfterRetryResetsTheAttempts() = runTest {
        val calls = mutableListOf<Long>()
        val controller = controller(listOf({ null }, { "ok" }), calls)
        controller.observe(wifi)
        testScheduler.advanceTimeBy(60_000)

        // One failure at 500 and success at 1 500 reset failedAttempts to 0 and apply the network.
        assertEquals(listOf(500L, 1_500L), calls)
        assertEquals(0, controller.failedAttempts)
        assertEquals(wifi, controller.applied)
    }
}
