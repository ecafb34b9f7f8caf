package im.crisp.client.internal.z;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.ColorUtils;

import java.lang.reflect.Field;

import androidx.core.content.ContextCompat;

/**
 * Utility class to provide view tint methods for older OS.
 */
public final class ViewTintUtils {

    /**
     * Forcefully update the cursor color of a {@link TextInputLayout}'s {@link TextInputEditText}.
     * @param textInputLayout The target {@link TextInputLayout}.
     * @param color The color to set for the cursor.
     */
    @SuppressLint("DiscouragedPrivateApi")
    public static void setCursorColor(TextInputLayout textInputLayout, @ColorInt int color) {
        // From API 29, the public cursor color setter on TextInputLayout is used and no reflection
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and above :

            textInputLayout.setCursorColor(ColorUtils.toColorStateList(color));
            return;
        }

        try {
            // Android 9 and below :

            // Set the drawable used for the cursor to our own cursor ressource (see crisp_sdk_textview_cursor.xml).
            final Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            fCursorDrawableRes.set(textInputLayout.getEditText(), R.drawable.crisp_sdk_textview_cursor);
        } catch (Throwable error) {
            Crisp.logError("Crisp", error);
        }
    }

    /**
     * Forcefully update the color of the selection handles of a TextView.
     * @param textView The target {@link TextView}.
     * @param color The color to set for the selection handles.
     */
    @SuppressLint("DiscouragedPrivateApi")
    public static void setSelectHandleColor(TextView textView, @ColorInt int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10 and above :
            // Get each handle drawable and set the colors directly to them.

            Drawable selectHandle = textView.getTextSelectHandle();
            // Each handle getter can return null, so each one is checked separately.
            if (selectHandle != null) selectHandle.setTint(color);

            selectHandle = textView.getTextSelectHandleLeft();
            if (selectHandle != null) selectHandle.setTint(color);

            selectHandle = textView.getTextSelectHandleRight();
            if (selectHandle != null) selectHandle.setTint(color);

            return;
        }

        try {
            // Android 9 and below :

            final Context context = textView.getContext();
            // The handles are cached on TextView's internal editor object. That object is read by
            // reflection and its fields are replaced.
            final Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            final Object mEditor = fEditor.get(textView);
            // mEditor is null for a TextView that is not editable or selectable. This then throws,
            // and all three handles are left untouched.
            final Class<?> cEditor = mEditor.getClass();

            Drawable selectHandleLeft;
            final Field fSelectHandleLeftId = TextView.class.getDeclaredField("mTextSelectHandleLeftRes");
            fSelectHandleLeftId.setAccessible(true);
            final int mSelectHandleLeftId = fSelectHandleLeftId.getInt(textView);
            // A drawable is loaded from the handle's resource ID and tinted, then written into the
            // editor's cache so it is used when the handle is drawn.
            selectHandleLeft = ContextCompat.getDrawable(context, mSelectHandleLeftId);
            selectHandleLeft.setTint(color);
            final Field fSelectHandleLeft = cEditor.getDeclaredField("mSelectHandleLeft");
            fSelectHandleLeft.setAccessible(true);
            fSelectHandleLeft.set(mEditor, selectHandleLeft);

            Drawable selectHandleRight;
            final Field fSelectHandleRightId = TextView.class.getDeclaredField("mTextSelectHandleRightRes");
            fSelectHandleRightId.setAccessible(true);
            final int mSelectHandleRightId = fSelectHandleRightId.getInt(textView);
            selectHandleRight = ContextCompat.getDrawable(context, mSelectHandleRightId);
            selectHandleRight.setTint(color);
            final Field fSelectHandleRight = cEditor.getDeclaredField("mSelectHandleRight");
            fSelectHandleRight.setAccessible(true);
            fSelectHandleRight.set(mEditor, selectHandleRight);

            Drawable selectHandleCenter;
            final Field fSelectHandleCenterId = TextView.class.getDeclaredField("mTextSelectHandleRes");
            fSelectHandleCenterId.setAccessible(true);
            final int mSelectHandleCenterId = fSelectHandleCenterId.getInt(textView);
            selectHandleCenter = ContextCompat.getDrawable(context, mSelectHandleCenterId);
            selectHandleCenter.setTint(color);
            final Field fSelectHandleCenter = cEditor.getDeclaredField("mSelectHandleCenter");
            fSelectHandleCenter.setAccessible(true);
            fSelectHandleCenter.set(mEditor, selectHandleCenter);

        } catch (Throwable ignored) { // Reflection stuff may throw
        }
    }
}
