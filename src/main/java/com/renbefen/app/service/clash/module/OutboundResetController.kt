package com.renbefen.app.service.clash.module

import android.net.Network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 出站网络切换时重置连接的**状态机**。
 *
 * - 去抖合并（scheduleLocked 会取消尚未执行的旧排期）
 * - 串行执行（worker mutex）
 * - 失败后按退避表重试，用尽后等待下一次网络变化
 */
internal class OutboundResetController(
    val scope: CoroutineScope,
    val describe: (Any?) -> String,
    val log: (String) -> Unit,
    /**
     * 实际重置动作：返回结果字符串；返回 null、以 `panic=` 开头或抛出异常都视为失败。
     */
    val reset: () -> String?,
) {
    val lock = Any()
    val worker = Mutex()

    // ── 以下状态均在 lock 内访问 ─────────────────────────────────────
    var observed: Network? = null
    var applied: Network? = null
    var stale: Boolean = false

    /**
     * Worker 返回时若检测到 stopped，**只打 after_stop（带是否成功 ok=）日志，
     * 但不会修改 applied/stale/failedAttempts**——避免 stop 之后还把状态污染。
     */
    var stopped: Boolean = false
    var seq: Long = 0L
    var offlineEpoch: Long = 0L
    var failedAttempts: Int = 0

    /** null 表示当前没有已排期的 reset；非 null 表示已排期、等待执行的协程。 */
    var pending: Job? = null

    /** true：reset 动作正在执行。 */
    var inFlight: Boolean = false

    // ── 指标（均在 lock 内访问）─────────────────────────────────────────
    var triggerCount: Long = 0L
    var doneCount: Long = 0L
    var retryCount: Long = 0L
    var failCount: Long = 0L

    val debounceMs = 500L
    val retryDelaysMs =
        listOf(1_000L, 3_000L, 10_000L)

    /** 需要重置时返回目标网络（observed 与 applied 不同，或 stale），否则返回 null。 */
    fun needsResetLocked(): Network? {
        val now = observed ?: return null
        if (now != applied || stale) return now
        return null
    }

    fun scheduleLocked(delayMs: Long) {
        pending?.cancel()
        pending = scope.launch {
            delay(delayMs)
            runReset()
        }
    }

    private suspend fun runReset() {
        // Keep this coroutine's Job so it can be matched against pending and checked for
        // cancellation while the worker mutex is held.
        val job = currentCoroutineContext()[Job]
        val worker = worker
        worker.withLock {
            val target: Network
            val reason: String
            val capturedSeq: Long
            val capturedEpoch: Long
            val attemptNum: Int
            synchronized(lock) {
                // Compare by identity so that an older coroutine finishing never clears a newer
                // schedule that replaced it.
                if (pending === job) pending = null
                // 延迟期间若已停止或本协程已被取消 → 不再执行真正的 reset
                if (stopped || job?.isActive == false) return
                // 二次校验：等锁期间状态可能已变化，无需重置则别浪费一次 reset
                // 返回值即本次要重置的目标网络
                target = needsResetLocked() ?: return
                // The target equals applied only when stale is set, so this reason means the same
                // network came back rather than a new one appearing.
                reason = if (target == applied) "back_online_same_net" else "best_net_changed"
                capturedSeq = seq
                capturedEpoch = offlineEpoch
                attemptNum = failedAttempts + 1
                // reset() runs outside the lock so other callers can keep updating observed;
                // inFlight shows that a reset is running meanwhile.
                inFlight = true
                triggerCount++
            }
            log(
                "reset.trigger seq=$capturedSeq reason=$reason net=${describe(target)} attempt=$attemptNum",
            )
            val result = runCatching { reset() }
            val ok = result.getOrNull()
            // A returned string counts as success unless it starts with "panic="; null or an
            // exception is a failure.
            val success = ok != null && !ok.startsWith("panic=")
            synchronized(lock) {
                inFlight = false
                // 已停止：只记录结果（带 ok=），不修改状态
                if (stopped) {
                    val errMsg = ok ?: result.exceptionOrNull()
                    log("reset.after_stop seq=$capturedSeq ok=$success $errMsg (ignored)")
                    return
                }
                if (success) {
                    doneCount++
                    val sucNet = target
                    applied = sucNet
                    // Clear stale only if offlineEpoch did not change during the reset; otherwise
                    // an offline event came in meanwhile and stale must stay set.
                    if (capturedEpoch == offlineEpoch) stale = false
                    failedAttempts = 0
                    val details = ok
                    log("reset.done seq=$capturedSeq net=${describe(sucNet)} $details")
                    // reset 执行期间状态又有变化且没有新的排期时，补排下一次
                    val needingAfter = needsResetLocked()
                    // Requeue only when nothing is pending, so a newer schedule keeps its own
                    // debounce.
                    if (needingAfter != null && pending == null) {
                        val ob = describe(observed)
                        log(
                            "reset.requeue seq=$capturedSeq reason=state_changed_during_reset net=${ob} stale=$stale",
                        )
                        scheduleLocked(debounceMs)
                    }
                } else {
                    failCount++
                    val failNet = target
                    val errMsg = ok ?: result.exceptionOrNull()
                    log("reset.failed seq=$capturedSeq net=${describe(failNet)} $errMsg")
                    // 失败期间观测网络已变化：按去抖间隔重新排期；
                    // 仍是同一网络：按退避表重试，用尽后放弃
                    val stillNeed = needsResetLocked()
                    if (stillNeed != null && pending == null) {
                        // A different network gets a fresh debounce and uses no backoff slot;
                        // failedAttempts is left unchanged.
                        if (stillNeed != failNet) {
                            scheduleLocked(debounceMs)
                        } else if (failedAttempts < retryDelaysMs.size) {
                            // failedAttempts 0, 1 and 2 give delays of 1000, 3000 and 10000 ms;
                            // after the fourth failed attempt on the same network, it gives up.
                            val delay = retryDelaysMs[failedAttempts]
                            failedAttempts += 1
                            retryCount++
                            log("reset.retry seq=$capturedSeq in=${delay}ms attempt=${failedAttempts + 1}")
                            scheduleLocked(delay)
                        } else {
                            val nd = describe(failNet)
                            val att = failedAttempts + 1
                            log(
                                "reset.giveup seq=$capturedSeq net=$nd attempts=$att; waits for next network change",
                            )
                        }
                    }
                }
            }
        }
    }
}
