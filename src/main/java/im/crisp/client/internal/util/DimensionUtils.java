/*
 * Converts between dp and pixels using the display density, and looks up resource IDs by name in
 * the app's own package at run time.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

public final class DimensionUtils {

    /**
     * Rounds down to whole pixels: at density 2.625, 10 dp gives 26.25 and returns 26.
     */
    public static int dpToPx(@NonNull Context context, int dpValue) {
        return (int) Math.floor(dpValue * getDensity(context));
    }

    /**
     * The int is divided by a float, so this is not integer division: 100 px at density 2.625
     * gives 38.09 and returns 38.
     */
    public static int pxToDp(@NonNull Context context, int pxValue) {
        return (int) Math.floor(pxValue / getDensity(context));
    }

    public static float getDensity(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Like the other lookups here, getIdentifier returns 0 when no resource of that name and type
     * exists, and callers must check for it.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDrawableResourceId(@NonNull Context context, @NonNull String name) {
        return context
                .getResources()
                .getIdentifier(name, "drawable", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    public static int getDrawableResource(@NonNull Context context, @NonNull String name) {
        return context
                .getResources()
                .getIdentifier(name, "drawable", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    public static int getRawResourceId(@NonNull Context context, @NonNull String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "raw", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    public static int getStringResourceId(@NonNull Context context, @NonNull String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "string", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    public static boolean isRtl(@NonNull Context context) {
        Resources resources = context.getResources();
        return resources.getBoolean(
                resources.getIdentifier("crisp_is_rtl", "bool", context.getPackageName())
        );
    }
}
