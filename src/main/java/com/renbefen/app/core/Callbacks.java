/*
 * One Function1 class serves many small callbacks, with the branch picked by the kind given to the
 * constructor. Most kinds convert or test their argument: a pair to text, map fields, UUID parsing
 * and formatting, file existence, zip entries, or a regex group. Kind 3 binds or unbinds the
 * remote service as the app becomes visible or hidden, and registers the broadcast receiver once.
 * Kind 4 logs a trace line, and any other kind returns Unit.
 */
package com.renbefen.app.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;

import com.renbefen.app.core.util.common.Global;
import com.renbefen.app.core.util.common.constants.Intents;
import com.renbefen.app.core.util.common.constants.Permissions;
import com.renbefen.app.core.util.common.log.Log;
import com.renbefen.app.remote.Broadcasts;
import com.renbefen.app.remote.Remote;
import com.renbefen.app.remote.Service;
import com.renbefen.app.service.RemoteService;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchGroup;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class Callbacks implements Function1 {
    /**
     * Fixed at construction; it selects the branch invoke runs, and values outside 0 to 9 fall to
     * the default branch.
     */
    public final int kind;

    public Callbacks(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    Pair pair = (Pair) obj;
                    // Example: Pair("a", 1) becomes "a:1"; a null component appears as "null".
                    return pair.getFirst() + ":" + pair.getSecond();
                }
                case 1:
                    // Yields null when the map has no isSystem key; a non-Boolean value throws
                    // ClassCastException, which is rethrown unchanged.
                    return (Boolean) ((Map) obj).get("isSystem");
                case 2:
                    return (String) ((Map) obj).get("label");
                case 3:
                    // Routes to the boolean overload, which reads the argument as app visibility.
                    return invoke(((Boolean) obj).booleanValue());
                case 4:
                    return invoke((String) obj);
                case 5: {
                    String value = (String) obj;
                    // Blank or whitespace-only strings map to null; a malformed non-blank value
                    // makes UUID.fromString throw IllegalArgumentException.
                    return !StringsKt.isBlank(value) ? UUID.fromString(value) : null;
                }
                case 6: {
                    UUID uuid = (UUID) obj;
                    // Inverse of kind 5: null becomes an empty string, which kind 5 reads back as
                    // null.
                    return uuid != null ? uuid.toString() : "";
                }
                case 7:
                    return new File((String) obj).exists();
                case 8:
                    // Opening a missing or unreadable file throws an IOException, passed on
                    // unwrapped through sneakyThrow.
                    // The entries are listed before the archive is closed.
                    try (ZipFile zip = new ZipFile((String) obj)) {
                        return SequencesKt.asSequence(Collections.list(zip.entries()).iterator());
                    }
                case 9: {
                    // Group 1 is the first capture group; it is null when that group took no part
                    // in the match.
                    MatchGroup group = ((MatchResult) obj).getGroups().get(1);
                    return group != null ? group.getValue() : null;
                }
                case 10:
                    return Unit.INSTANCE;
                default:
                    return Unit.INSTANCE;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final Unit invoke(boolean visible) {
        Remote remote = Remote.INSTANCE;
        Service service = remote.getService();
        // true means the app became visible: bind the remote service and make sure the broadcast
        // receiver is registered.
        if (visible) {
            Log.d("App becomes visible");
            Context serviceContext = service.getContext();
            ServiceConnection connection = service.getConnection();
            try {
                // BIND_AUTO_CREATE starts RemoteService if it is not already running.
                serviceContext.bindService(new Intent(Global.INSTANCE.getApplication(), RemoteService.class), connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                // On bind failure the connection is released, the cached remote cleared and the
                // crash callback run, so callers treat the service as gone.
                try {
                    serviceContext.unbindService(connection);
                } catch (Exception ignored) {
                }
                service.getRemote().set(null);
                service.getCrashed().invoke();
            }
            Broadcasts broadcasts = remote.getBroadcasts();
            // The flag keeps the receiver from being registered twice across repeated visibility
            // changes.
            if (!broadcasts.getRegistered()) {
                try {
                    Context context = broadcasts.getContext();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intents.ACTION_SERVICE_RECREATED);
                    filter.addAction(Intents.ACTION_CLASH_STARTED);
                    filter.addAction(Intents.ACTION_CLASH_STOPPED);
                    filter.addAction(Intents.ACTION_PROFILE_CHANGED);
                    filter.addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED);
                    filter.addAction(Intents.ACTION_PROFILE_UPDATE_FAILED);
                    filter.addAction(Intents.ACTION_PROFILE_LOADED);
                    filter.addAction(Intents.ACTION_OVERRIDE_CHANGED);
                    // API 33 and later use the overload that takes a flags argument; earlier
                    // versions lack it.
                    if (Build.VERSION.SDK_INT >= 33) {
                        context.registerReceiver(broadcasts.getBroadcastReceiver(), filter, Permissions.RECEIVE_SELF_BROADCASTS, null, Context.RECEIVER_EXPORTED);
                    } else {
                        context.registerReceiver(broadcasts.getBroadcastReceiver(), filter, Permissions.RECEIVE_SELF_BROADCASTS, null);
                    }
                    // Set only after registration succeeds, so a failure leaves it false and the
                    // next visible event tries again.
                    broadcasts.setRegistered(true);
                } catch (Exception e) {
                    android.util.Log.w("ClashMetaForAndroid", "Register global receiver: " + e, e);
                }
            }
        } else {
            Log.d("App becomes invisible");
            Context serviceContext = service.getContext();
            ServiceConnection connection = service.getConnection();
            try {
                // Unbinding a connection that is not bound throws IllegalArgumentException; it is
                // swallowed so the remote is still cleared.
                serviceContext.unbindService(connection);
            } catch (Exception ignored) {
            }
            service.getRemote().set(null);
        }
        return Unit.INSTANCE;
    }

    public final Unit invoke(String message) {
        Log.i("[vpn-trace] " + message);
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
