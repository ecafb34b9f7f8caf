/*
 * Turns the service's broadcast intents into state and callbacks. An inner receiver first sets a
 * running flag from the started, stopped and recreated actions, then calls the matching method on
 * each observer in a public list. The flag is a state flow that starts at false and is exposed
 * read-only. The registered field is only stored and returned here.
 */
package com.renbefen.app.remote;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renbefen.app.core.util.common.constants.Intents;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The service's broadcasts as seen by the app: clashRunning follows the started and stopped
 * actions, and every observer in receivers hears each of the eight actions.
 */
public final class Broadcasts {
    public BroadcastReceiver broadcastReceiver;
    public final StateFlow<Boolean> clashRunning;
    public List<Observer> receivers;
    public final Context context;
    /**
     * Mutable backing for clashRunning, written only by the receiver.
     */
    public final MutableStateFlow<Boolean> _clashRunning;
    public boolean registered;

    public Broadcasts(Application context) {
        this.context = context;
        this._clashRunning = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        this.clashRunning = FlowKt.asStateFlow(this._clashRunning);
        this.receivers = new ArrayList<>();
        this.broadcastReceiver = new Receiver();
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    public Context getContext() {
        return context;
    }

    public boolean getRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /** Hears the service's broadcasts while it is in receivers. */
    public interface Observer {
        void onServiceRecreated();

        void onStarted();

        void onStopped(String cause);

        void onProfileChanged();

        void onProfileUpdateCompleted(String uuid);

        void onProfileUpdateFailed(String uuid, String reason);

        void onProfileLoaded();

        void onOverrideChanged();
    }

    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intents.ACTION_CLASH_STARTED.equals(action)) {
                _clashRunning.setValue(true);
            } else if (Intents.ACTION_CLASH_STOPPED.equals(action) || Intents.ACTION_SERVICE_RECREATED.equals(action)) {
                // A recreated service counts as not running until a new started action arrives.
                _clashRunning.setValue(false);
            }
            // Read once and shared by all observers; getStringExtra gives null when the intent
            // lacks the extra.
            String uuid = intent.getStringExtra(Intents.EXTRA_UUID);
            // Iterates over a copy, so an observer that adds or removes observers inside its
            // callback does not disturb this loop or raise a ConcurrentModificationException.
            for (Observer observer : new ArrayList<>(receivers)) {
                // Each action maps to one callback. A failed update takes its reason from the same
                // stop-reason extra that stopped uses, and actions outside the eight reach no
                // callback.
                if (Intents.ACTION_SERVICE_RECREATED.equals(action)) observer.onServiceRecreated();
                else if (Intents.ACTION_CLASH_STARTED.equals(action)) observer.onStarted();
                else if (Intents.ACTION_CLASH_STOPPED.equals(action)) observer.onStopped(intent.getStringExtra(Intents.EXTRA_STOP_REASON));
                else if (Intents.ACTION_PROFILE_CHANGED.equals(action)) observer.onProfileChanged();
                else if (Intents.ACTION_PROFILE_UPDATE_COMPLETED.equals(action)) observer.onProfileUpdateCompleted(uuid);
                else if (Intents.ACTION_PROFILE_UPDATE_FAILED.equals(action)) observer.onProfileUpdateFailed(uuid, intent.getStringExtra(Intents.EXTRA_STOP_REASON));
                else if (Intents.ACTION_PROFILE_LOADED.equals(action)) observer.onProfileLoaded();
                else if (Intents.ACTION_OVERRIDE_CHANGED.equals(action)) observer.onOverrideChanged();
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked at runtime, so any throwable, checked or not,
        // propagates as is and the method never returns normally.
        throw (T) thrown;
    }
}
