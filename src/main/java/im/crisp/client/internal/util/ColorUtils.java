package im.crisp.client.internal.util;

import android.content.res.ColorStateList;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

/**
 * Colour helpers of the chatbox theme.
 */
public final class ColorUtils {

    /**
     * Alpha of a ripple drawn in a text colour.
     */
    private static final int RIPPLE_ALPHA = 0x33;

    private ColorUtils() {}

    @NonNull
    public static ColorStateList toColorStateList(@ColorInt int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * Gives the button a ripple of the given colour, made translucent.
     */
    public static void setRippleColor(@NonNull MaterialButton button, @ColorInt int color) {
        button.setRippleColor(toColorStateList(androidx.core.graphics.ColorUtils.setAlphaComponent(color, RIPPLE_ALPHA)));
    }
}
