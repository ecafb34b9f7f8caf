/*
 * Keeps one int of bit flags per website id in a private SharedPreferences file, reached through a
 * lazily created shared instance. getFlags returns 0 for a website never written, and setFlags
 * overwrites the whole int, so callers combine bits themselves before writing.
 */
package im.crisp.client.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Persisted bit flags per website (such as "notification channel created").
 */
public final class WebsiteFlagsStore {

    private static final String PREFERENCES = "im.crisp.client.website_flags";
    private static WebsiteFlagsStore instance;

    private final SharedPreferences preferences;

    private WebsiteFlagsStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first calls cannot create two instances; only the application
     * context is kept.
     */
    public static synchronized WebsiteFlagsStore getInstance(@NonNull Context context) {
        if (instance == null) instance = new WebsiteFlagsStore(context);
        return instance;
    }

    public int getFlags(@NonNull String websiteId) {
        return preferences.getInt(websiteId, 0);
    }

    public void setFlags(@NonNull String websiteId, int flags) {
        preferences.edit().putInt(websiteId, flags).apply();
    }
}
