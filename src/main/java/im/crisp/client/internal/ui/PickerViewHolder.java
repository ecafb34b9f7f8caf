package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.z.ThemeHelper;

/**
 * Displays a message alongside a list of choices.
 * <pre>
 *     <code>
 *         +-----------------------+
 *         |                       |
 *         |  TheMessageText       |
 *         |  /[Choices]           |
 *         |                       |
 *         +-----------------------+
 *     </code>
 * </pre>
 */
final class PickerViewHolder extends MessageViewHolder {

    /** Text view used to display picker's message */
    @NonNull
    private final TextView text;
    /** List of choices associated to the message */
    @NonNull
    private final RecyclerView choices;
    /** Text color */
    private int textColor;
    /** Root view of this view holder */
    @NonNull
    private final CardView card;

    public PickerViewHolder(@NonNull final View view) {
        super(view);
        card = view.findViewById(R.id.crisp_sdk_picker_card);
        text = view.findViewById(R.id.crisp_sdk_picker_text);
        choices = view.findViewById(R.id.crisp_sdk_picker_choices);
        // This also fills textColor, which bind passes to renderMarkdown.
        bindStatusTexts(view.getContext());
    }

    //region Overrides for status texts
    @Override
    public void bindStatusTexts(@NonNull final Context context) {
        super.bindStatusTexts(context);

        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int backgroundColor = themeColor.getRegular(context);
        final int foregroundColor = themeColor.getReverse(context);
        // Cached for bind, which uses it for both text and link colors.
        textColor = foregroundColor;
        card.setCardBackgroundColor(backgroundColor);
        text.setTextColor(foregroundColor);
        text.setLinkTextColor(foregroundColor);
    }
    //endregion

    /**
     * Binds a given {@link Picker} to a view holder.
     *
     * @param picker The picker to be presented.
     * @param pickerId The ID of the picker message being bound.
     */
    public void bind(@NonNull final Picker picker, final long pickerId) {
        // Set message text
        renderMarkdown(card, textColor, textColor, text, picker.getText());
        // Set choices
        final MessagePickerAdapter adapter = new MessagePickerAdapter(picker, pickerId);
        choices.setAdapter(adapter);
    }
}
