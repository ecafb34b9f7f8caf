package im.crisp.client.internal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Soft and hardware keyboard helpers.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {}

    /**
     * @return true when a hardware keyboard is attached to the device.
     */
    public static boolean hasHardwareKeyboard(@NonNull View view) {
        Configuration configuration = view.getResources().getConfiguration();
        return configuration.keyboard != Configuration.KEYBOARD_NOKEYS
                && configuration.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    /**
     * @return true while the soft keyboard is shown over the view's window.
     */
    public static boolean isKeyboardShown(@NonNull View view) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * Focuses the view and raises the soft keyboard for it.
     */
    public static void showKeyboard(@NonNull View view) {
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
