package im.crisp.client.internal.util;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

/**
 * Colour helpers for tinting the chat's views with the theme colour.
 */
public final class ColorUtils {

    /**
     * Opacity of the ripple drawn over a pressed view.
     */
    private static final float RIPPLE_ALPHA = .24f;

    private ColorUtils() {}

    @NonNull
    public static ColorStateList toColorStateList(@ColorInt int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * @param alpha opacity from 0 to 1, replacing the colour's own
     */
    @ColorInt
    public static int withAlpha(@ColorInt int color, float alpha) {
        return Color.argb(toAlpha(alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * @return the opacity from 0 to 1 as an alpha channel value from 0 to 255.
     */
    public static int toAlpha(float alpha) {
        return Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
    }

    @NonNull
    public static ColorStateList toRippleColor(@ColorInt int color) {
        return ColorStateList.valueOf(withAlpha(color, RIPPLE_ALPHA));
    }

    public static void setRippleColor(@NonNull MaterialButton button, @ColorInt int color) {
        button.setRippleColor(toRippleColor(color));
    }
}
