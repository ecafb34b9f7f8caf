/*
 * Extends link handling so that touching a TextView with links also shows pressed feedback on a
 * separate target view. The constructor makes the target clickable and focusable and gives it the
 * theme's selectableItemBackground as its foreground. onTouchEvent pushes a pressed state onto
 * that foreground on ACTION_DOWN and restores the saved state on ACTION_UP or ACTION_CANCEL. Each
 * event is then passed to LinkMovementMethod, which handles the link itself.
 */
package im.crisp.client.internal.link;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

// LinkMovementMethod which highlights the target view's foreground on touch
public final class HighlightLinkMovementMethod extends LinkMovementMethod {
    /**
     * The view whose foreground shows feedback; it need not be the TextView passed to
     * onTouchEvent.
     */
    private final View view;

    @Nullable
    private int[] savedState;

    public HighlightLinkMovementMethod(@NonNull View view) {
        this.view = view;

        view.setClickable(true);
        view.setFocusable(true);

        final Context context = view.getContext();

        final Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        // Use the selectable item background as foreground for click indication
        if (typedValue.resourceId != 0) {
            view.setForeground(ResourcesCompat.getDrawable(context.getResources(), typedValue.resourceId, theme));
        }
    }

    private void clearPressedState() {
        if (savedState != null) {
            view.getForeground().setState(savedState);
            savedState = null;
        }
    }

    private void setPressedState() {
        final Drawable foreground = view.getForeground();

        savedState = foreground.getState();
        // Enabled plus pressed is the state combination that makes a selectable background draw
        // its pressed highlight.
        foreground.setState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed });
    }

    @Override
    public boolean onTouchEvent(@NonNull TextView view, @NonNull Spannable buffer, @NonNull MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressedState();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                clearPressedState();
                break;

            default:
                break;
        }

        // Feedback is applied first, then the superclass still finds and clicks the touched link
        // span, and its return value is passed through.
        return super.onTouchEvent(view, buffer, event);
    }
}
