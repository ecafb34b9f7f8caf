package im.crisp.client.internal.z;

import android.util.Patterns;

import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks and conversions of what the user or the app types in.
 */
public final class MessageFormatter {

    private MessageFormatter() {}

    /**
     * The URL of the given text, or null when it is null or not a URL.
     */
    @Nullable
    public static URL toUrl(@Nullable String url) {
        if (url == null) return null;
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean isValidEmail(@Nullable String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(@Nullable String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }
}
