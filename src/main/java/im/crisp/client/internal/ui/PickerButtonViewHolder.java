package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.UrlDrawable;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.util.ColorUtils;

/**
 * Displays a {@link Picker.Choice} inside a {@link MaterialButton}.
 * <pre>
 *     <code>
 *         +-----------------+
 *         |     /[Label]    |
 *         +-----------------+
 *     </code>
 * </pre>
 */
final class PickerButtonViewHolder extends RecyclerView.ViewHolder {

    /** Listens to whenever the user interacts with any button inside the choice picker */
    public interface OnChoiceSelectedListener {

        /**
         * Observes whenever a {@link MaterialButton} inside the picker was selected.
         *
         * @param context The {@link Context} within which the picker is contained.
         * @param choice The choice that was selected.
         */
        void onChoiceSelected(@NonNull final Context context, @NonNull final Picker.Choice choice);
    }

    /** Disabled alpha value */
    private int disabledAlpha;
    /** Root view of this view holder */
    @NonNull
    private final MaterialButton button;
    /** Callback for received choice events */
    @NonNull
    private final OnChoiceSelectedListener listener;

    /**
     * Instantiates a {@link MaterialButton} view holder.
     *
     * @param view The view which should be associated with this view holder.
     * @param listener The {@link OnChoiceSelectedListener} registered to receive events.
     */
    public PickerButtonViewHolder(@NonNull final View view, @NonNull final OnChoiceSelectedListener listener) {
        super(view);

        // The inflated row must be a MaterialButton, or this cast throws.
        button = (MaterialButton) view;
        this.listener = listener;

        // Colors are set once per holder. bind only changes enabled, checkable and checked, and
        // the state lists below pick the colors from those.
        applyTheme(view.getContext());
    }

    /** Applies theme colors onto this view */
    private void applyTheme(@NonNull final Context context) {
        // ColorStateList uses the first matching state set, so the order matters. Checkable and
        // enabled gives an open choice. Enabled but not checkable gives the selected answer. The
        // wildcard must stay last, because it catches the disabled buttons.
        final int[][] states = new int[][]{
            // Available
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checkable},
            // Force one selection, non-checkable
            new int[]{android.R.attr.state_enabled},
            // Answered, non-selected, disabled
            StateSet.WILD_CARD
        };
        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int regularColor = themeColor.getRegular(context);
        final int buttonColors[] = new int[]{
            // Available
            Color.TRANSPARENT,
            // Force one selection, non-checkable
            regularColor,
            // Answered, non-selected, disabled
            Color.TRANSPARENT
        };
        final int strokeColors[] = new int[]{
            // Available
            regularColor,
            // Force one selection, non-checkable
            regularColor,
            // Answered, non-selected, disabled
            0
        };
        final int reverseColor = themeColor.getReverse(context);
        final int textColors[] = new int[]{
            // Available
            regularColor,
            // Force one selection, non-checkable
            reverseColor,
            // Answered, non-selected, disabled
            0
        };
        // State-less
        final TypedValue alphaAttribute = new TypedValue();
        // The dimen holds a float, read with getFloat below.
        context.getResources().getValue(
            R.dimen.crisp_sdk_chat_messages_picker_button_disabled_alpha,
            alphaAttribute,
            true
        );
        // State-based
        final float alpha = alphaAttribute.getFloat();
        // Kept for bind, which applies it to the icon drawable, where 255 is fully opaque.
        disabledAlpha = ColorUtils.toAlpha(alpha);
        final int disabledBackground = Color.TRANSPARENT;
        // In the disabled state the stroke and text share the regular color, faded by the same
        // alpha, over a transparent background.
        final int disabledStroke = ColorUtils.withAlpha(regularColor, alpha);
        final int disabledForeground = disabledStroke;
        buttonColors[2] = disabledBackground;
        strokeColors[2] = disabledStroke;
        textColors[2] = disabledForeground;
        itemView.setBackgroundTintList(new ColorStateList(states, buttonColors));
        button.setStrokeColor(new ColorStateList(states, strokeColors));
        button.setTextColor(new ColorStateList(states, textColors));
    }

    /**
     * Binds a given {@link Picker.Choice} to a view holder.
     *
     * @param choice The choice to be presented.
     * @param answered Whether the chat's picker was answered.
     */
    public void bind(@NonNull final Picker.Choice choice, final boolean answered) {
        // Prevent any existing listeners from being called
        button.clearOnCheckedChangeListeners();
        // Set label
        button.setText(choice.getLabel());
        // Set icon
        final String iconUrl = choice.getIcon();
        // A null icon clears any icon left by the previous binding of this recycled holder.
        UrlDrawable iconLoader = null;
        if (iconUrl != null) {
            iconLoader = new UrlDrawable(iconUrl, button, 14);
        }
        button.setIcon(iconLoader);
        // Handle non-answered and answered states
        if (!answered) {
            // Prompt visitor for a choice (radio button)
            button.setCheckable(true);
            // Unchecking happens before the listener is added, so resetting a recycled button does
            // not report a selection.
            button.setChecked(false);
            // Clears a click listener left by an earlier selected-choice binding, which would
            // report that old choice too.
            button.setOnClickListener(null);
            button.addOnCheckedChangeListener(
                (button, isChecked) -> {
                    if (isChecked) {
                        // Only pay attention to selections, skip deselections
                        listener.onChoiceSelected(this.button.getContext(), choice);
                    }
                }
            );
            // Enabled and checkable matches the first state: a transparent fill with a
            // regular-colored stroke and text.
            button.setEnabled(true);
        } else if (choice.isSelected()) {
            // Display the selected choice as a clickable, non-checkable button
            button.setCheckable(false);
            // Not checkable but enabled matches the second state: a filled button with reverse
            // text. A tap reports the choice again so its action can rerun.
            button.setOnClickListener((clickedButton) -> onButtonClicked(choice, clickedButton));
            button.setEnabled(true);
        } else {
            // Disable non-selected choices
            button.setCheckable(true);
            button.setChecked(false);
            // This clears a click listener left by an earlier selected-choice binding of this
            // holder.
            button.setOnClickListener(null);
            button.setEnabled(false);
        }
        // Apply same alpha value to the icon drawable when iconUrl set
        if (iconLoader != null) {
            // The icon is not covered by the text color state list, so its alpha is set here to
            // match.
            iconLoader.setAlpha(button.isEnabled() ? 255 : disabledAlpha);
        }
    }

    /**
     * Handles visitor's interaction to any button within the picker.
     *
     * @param choice The {@link Picker.Choice} to which this interaction applies.
     * @param button The view that was clicked.
     */
    private void onButtonClicked(@NonNull final Picker.Choice choice, @NonNull final View button) {
        listener.onChoiceSelected(this.button.getContext(), choice);
    }
}
