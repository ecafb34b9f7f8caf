/*
 * Asks the status content provider for the current profile name. It calls the provider method
 * currentProfile on a content URI built from the status authority and reads the name string from
 * the returned bundle. A missing bundle yields null, and so does any exception, after a warning is
 * logged.
 */
package com.renbefen.app.remote;

import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.util.Log;

import com.renbefen.app.core.util.common.constants.Authorities;

public final class StatusClient {
    public static StatusClient instance;
    public Context context;

    public StatusClient(Context context, boolean flag) {
        this.context = context;
    }

    public String currentProfile() {
        try {
            Uri uri = new Uri.Builder().scheme("content").authority(Authorities.STATUS_PROVIDER).build();
            BaseBundle result = this.context.getContentResolver().call(uri, "currentProfile", null, null);
            if (result != null) {
                return result.getString("name");
            }
            return null;
        } catch (Exception e) {
            Log.w("ClashMetaForAndroid", "Query current profile: " + e, e);
            return null;
        }
    }
}
