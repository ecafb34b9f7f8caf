/*
 * Builds the broadcast action names from the running app's package name when the class loads. The
 * actions therefore differ between builds with different package names. GlobalKt.packageName is
 * read during static initialization, so this class must not load before Global can supply the
 * application.
 */
package com.renbefen.app.core.util.common.constants;

import com.renbefen.app.core.util.common.util.GlobalKt;

public abstract class Intents {
    public static final String ACTION_SERVICE_RECREATED;
    public static final String ACTION_CLASH_STARTED;
    public static final String ACTION_CLASH_STOPPED;
    public static final String ACTION_PROFILE_CHANGED;
    public static final String ACTION_PROFILE_UPDATE_COMPLETED;
    public static final String ACTION_PROFILE_UPDATE_FAILED;
    public static final String ACTION_PROFILE_LOADED;
    public static final String ACTION_OVERRIDE_CHANGED;

    /**
     * Extra keys are plain strings without the package prefix.
     */
    public static final String EXTRA_STOP_REASON = "stop_reason";
    public static final String EXTRA_UUID = "uuid";

    static {
        // For package "com.example", ACTION_CLASH_STARTED is
        // "com.example.intent.action.CLASH_STARTED".
        String prefix = GlobalKt.packageName + ".intent.action.";
        ACTION_SERVICE_RECREATED = prefix + "SERVICE_RECREATED";
        ACTION_CLASH_STARTED = prefix + "CLASH_STARTED";
        ACTION_CLASH_STOPPED = prefix + "CLASH_STOPPED";
        ACTION_PROFILE_CHANGED = prefix + "PROFILE_CHANGED";
        ACTION_PROFILE_UPDATE_COMPLETED = prefix + "PROFILE_UPDATE_COMPLETED";
        ACTION_PROFILE_UPDATE_FAILED = prefix + "PROFILE_UPDATE_FAILED";
        ACTION_PROFILE_LOADED = prefix + "PROFILE_LOADED";
        ACTION_OVERRIDE_CHANGED = prefix + "OVERRIDE_CHANGED";
    }
}
