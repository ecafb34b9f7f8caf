package im.crisp.client.internal.util;

import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Small view helpers.
 */
public final class ViewUtils {

    private ViewUtils() {}

    /**
     * Makes the links of an auto-linked text tappable.
     */
    public static void enableLinks(@NonNull TextView view) {
        view.setLinksClickable(true);
    }
}
