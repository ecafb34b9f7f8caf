package im.crisp.client.internal.z;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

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
    /**
     * The text as it is sent or shown: without the blank space around it.
     */
    @NonNull
    public static String format(@Nullable String text) {
        return text != null ? text.trim() : "";
    }

    /**
     * A short text with its **bold** parts set in bold.
     */
    @NonNull
    public static CharSequence formatText(@Nullable String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String value = format(text);
        int start = 0;
        while (true) {
            int open = value.indexOf("**", start);
            int close = open >= 0 ? value.indexOf("**", open + 2) : -1;
            if (open < 0 || close < 0) break;
            builder.append(value, start, open);
            int spanStart = builder.length();
            builder.append(value, open + 2, close);
            builder.setSpan(new StyleSpan(Typeface.BOLD), spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = close + 2;
        }
        return builder.append(value.substring(start));
    }

    /**
     * A duration in seconds as minutes and seconds, such as 1:05.
     */
    @NonNull
    public static String formatDuration(long seconds) {
        long value = Math.max(seconds, 0);
        return String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60);
    }

    /**
     * The name shown above an operator's messages: the first name, or the default operator name.
     */
    @NonNull
    public static String formatNickname(@NonNull Context context, @Nullable String nickname) {
        String name = format(nickname);
        if (name.isEmpty()) return context.getString(R.string.crisp_sdk_chat_chat_operator_default);
        int space = name.indexOf(' ');
        return space > 0 ? name.substring(0, space) : name;
    }

    /**
     * The full name of an operator, or the default operator name.
     */
    @NonNull
    public static String formatOperatorName(@NonNull Context context, @Nullable String name) {
        String value = format(name);
        return value.isEmpty() ? context.getString(R.string.crisp_sdk_chat_chat_operator_default) : value;
    }
}
