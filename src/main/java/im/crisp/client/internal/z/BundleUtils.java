/*
 * Reads a Parcelable from a possibly null Bundle and returns it only when it has the requested
 * class.
 */
package im.crisp.client.internal.z;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Reads typed values from saved state on every API level.
 */
public final class BundleUtils {

    private BundleUtils() {}

    @Nullable
    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T getParcelable(@Nullable Bundle bundle, String key, Class<T> clazz) {
        if (bundle == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getParcelable(key, clazz);
        }
        Parcelable value = bundle.getParcelable(key);
        // Before API 33 the untyped read is checked with isInstance, so a missing key or a value
        // of another class gives null rather than a ClassCastException.
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }
}
