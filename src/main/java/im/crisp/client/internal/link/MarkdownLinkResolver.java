/*
 * Opens a tapped markdown link through an ACTION_VIEW intent for the parsed URI, so the system
 * picks the app that handles it.
 */
package im.crisp.client.internal.link;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import io.noties.markwon.LinkResolver;

/**
 * Opens a tapped markdown link in the app that handles it (a browser for web links).
 */
public final class MarkdownLinkResolver implements LinkResolver {
    @Override
    public void resolve(@NonNull View view, @NonNull String link) {
        final Context context = view.getContext();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // EXTRA_APPLICATION_ID names this app to the browser, so it can reuse one tab for this
        // app's links instead of opening a new one on each tap.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("MarkdownLinkResolver", "No activity found to open " + link, e);
        }
    }
}
