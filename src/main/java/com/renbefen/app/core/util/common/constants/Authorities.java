/*
 * Builds the content provider authority names for status and settings by appending a fixed suffix
 * to the app's package name.
 */
package com.renbefen.app.core.util.common.constants;

import com.renbefen.app.core.util.common.util.GlobalKt;

public abstract class Authorities {
    public static final String STATUS_PROVIDER;

    static {
        String packageName = GlobalKt.packageName;
        STATUS_PROVIDER = packageName + ".status";
        SETTINGS_PROVIDER = packageName + ".settings";
    }

    public static final String SETTINGS_PROVIDER;
}
