/*
 * Hosts the Flutter UI and turns each service broadcast into a queued Event. It registers as a
 * broadcast observer in onCreate, then launches main on the main-thread scope. onDestroy
 * unregisters the observer and cancels the scope, which ends main and any startActivityForResult
 * still waiting. When a profile loads, the groups stream is refreshed as well.
 */
package com.renbefen.app

import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.renbefen.app.flutter.handler.GroupsReceiver
import com.renbefen.app.remote.Broadcasts
import com.renbefen.app.remote.Remote
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterFragmentActivity
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The Flutter host activity's base: it turns the service's broadcasts into [events] and runs
 * [main] while the activity exists.
 */
abstract class BaseActivity : FlutterFragmentActivity(), CoroutineScope by MainScope(), Broadcasts.Observer {
    /**
     * Several callbacks drop their arguments (stop cause, profile uuid, failure reason), so a
     * collector learns only which kind of event happened.
     */
    enum class Event {
        ServiceRecreated,
        ClashStart,
        ClashStop,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed,
        ProfileLoaded,
        ClashModeChanged,
        UrlTest,
    }

    /**
     * Unlimited capacity means trySend in the callbacks never fails for lack of room. Events queue
     * until a collector reads them.
     */
    val events = Channel<Event>(Channel.UNLIMITED)

    /** Feeds the active groups to the Dart stream attached to it. */
    val groupsReceiver = GroupsReceiver()

    /**
     * Looked up on each access, and null until a fragment has been added under
     * TAG_FLUTTER_FRAGMENT.
     */
    val flutterFragment: FlutterFragment?
        get() = supportFragmentManager.findFragmentByTag(TAG_FLUTTER_FRAGMENT) as FlutterFragment?

    private val nextRequestCode = AtomicInteger()

    /**
     * Runs as a coroutine on the main thread, started from onCreate. It is cancelled together with
     * the scope in onDestroy.
     */
    open suspend fun main() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering before main is launched means broadcasts that arrive before main starts
        // collecting still wait in the channel.
        Remote.broadcasts.receivers.add(this)
        launch { main() }
    }

    override fun onDestroy() {
        Remote.broadcasts.receivers.remove(this)
        // Cancelling the scope also cancels a pending startActivityForResult, and its finally
        // block then unregisters that launcher.
        cancel()
        super.onDestroy()
    }

    /** Launches [contract] with [input] and waits for its result. */
    suspend fun <I, O> startActivityForResult(contract: ActivityResultContract<I, O>, input: I): O =
        withContext(Dispatchers.Main) {
            // The counter makes each call's key unique, for example "BaseActivity#0" and then
            // "BaseActivity#1", so concurrent requests do not share a registry slot.
            val key = "BaseActivity#${nextRequestCode.getAndIncrement()}"
            // Starts as a no-op, so the finally block is harmless if cancellation comes before
            // register runs.
            var unregister: () -> Unit = {}
            try {
                suspendCancellableCoroutine { ctx ->
                    val launcher = activityResultRegistry.register(key, contract) { ctx.resume(it) }
                    unregister = launcher::unregister
                    launcher.launch(input)
                }
            } finally {
                // Frees the key in activityResultRegistry; otherwise every call would leave its
                // registration behind.
                unregister()
            }
        }

    override fun onServiceRecreated() {
        events.trySend(Event.ServiceRecreated)
    }

    override fun onStarted() {
        events.trySend(Event.ClashStart)
    }

    override fun onStopped(cause: String?) {
        events.trySend(Event.ClashStop)
    }

    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    override fun onProfileUpdateCompleted(uuid: String?) {
        events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(uuid: String?, reason: String?) {
        events.trySend(Event.ProfileUpdateFailed)
    }

    override fun onProfileLoaded() {
        events.trySend(Event.ProfileLoaded)
        // Does nothing until the receiver has been attached to a Dart sink.
        groupsReceiver.update()
    }

    /**
     * A change to the override is reported to collectors as ClashModeChanged.
     */
    override fun onOverrideChanged() {
        events.trySend(Event.ClashModeChanged)
    }
}
