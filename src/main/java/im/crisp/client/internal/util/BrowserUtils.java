package im.crisp.client.internal.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;

/**
 * Opens links outside the chat, in the user's browser or the app that handles them.
 */
public final class BrowserUtils {

    private BrowserUtils() {}

    /**
     * @return false when the url is empty or no application can open it.
     */
    public static boolean openUrl(@NonNull Context context, @Nullable String url) {
        if (url == null || url.isEmpty()) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Crisp.logError(Crisp.TAG, e);
            return false;
        }
    }
}
