/*
 * Builds ComponentName values for the main and properties activities, each pairing the app's
 * package name with a fixed class name.
 */
package com.renbefen.app.core.util.common.constants;

import android.content.ComponentName;

import com.renbefen.app.core.util.common.util.GlobalKt;

public abstract class Components {
    public static final ComponentName MAIN_ACTIVITY;
    public static final ComponentName PROPERTIES_ACTIVITY;

    static {
        String packageName;
        // Reads the package name once and reuses it for both entries.
        MAIN_ACTIVITY = new ComponentName(packageName = GlobalKt.packageName, "com.github.kr328.clash.MainActivity");
        PROPERTIES_ACTIVITY = new ComponentName(packageName, "com.github.kr328.clash.PropertiesActivity");
    }
}
