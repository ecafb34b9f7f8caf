package im.crisp.client.internal.util;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Checks a fragment's state before its views or context are used from a callback.
 */
public final class FragmentUtils {

    private FragmentUtils() {}

    /**
     * @return true while the fragment is added to an activity and has a context.
     */
    public static boolean isAttached(@Nullable Fragment fragment) {
        return fragment != null && fragment.isAdded() && fragment.getContext() != null;
    }

    /**
     * @return true while the fragment is attached, not being removed and has its view.
     */
    public static boolean isActive(@Nullable Fragment fragment) {
        return isAttached(fragment) && !fragment.isRemoving() && !fragment.isDetached() && fragment.getView() != null;
    }
}
