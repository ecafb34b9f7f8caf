/*
 * Names the app's own broadcast-receiving permission by appending a fixed suffix to its package
 * name.
 */
package com.renbefen.app.core.util.common.constants;

import com.renbefen.app.core.util.common.util.GlobalKt;

public abstract class Permissions {
    public static final String RECEIVE_SELF_BROADCASTS = GlobalKt.packageName + ".permission.RECEIVE_BROADCASTS";
}
