/*
 * Base class for picker message rows. It finds the card, the two texts and the picker list, and
 * recolors them with the theme's regular background and reverse text color each time status texts
 * are bound. Subclasses implement bind with a picker and a task ID, and receive choice callbacks
 * through the listener interface they must implement.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.z.ThemeHelper.ThemeColor;
import im.crisp.client.internal.picker.Picker;

abstract class PickViewHolder extends MessageViewHolder implements PickerButtonViewHolder.OnChoiceSelectedListener {

    protected final ViewGroup content;
    protected final CardView card;
    protected final TextView textMain;
    protected final TextView textAsk;
    protected final RecyclerView pickerList;

    /**
     * Filled by bindStatusTexts, so it stays zero until that method runs.
     */
    protected int textColor;

    protected MessagePickerAdapter pickState;

    public PickViewHolder(@NonNull View itemView) {
        super(itemView);

        content = itemView.findViewById(R.id.crisp_sdk_pick_content);
        card = itemView.findViewById(R.id.crisp_sdk_pick_card);
        textMain = itemView.findViewById(R.id.crisp_sdk_pick_text_main);
        textAsk = itemView.findViewById(R.id.crisp_sdk_pick_text_ask);
        pickerList = itemView.findViewById(R.id.crisp_sdk_pick_picker);
    }

    @Override
    public void bindStatusTexts(Context context) {
        // The parent's status binding runs first, and the card and text colors are set after it.
        super.bindStatusTexts(context);
        ThemeColor theme = ThemeColor.getThemeColor();
        @ColorInt int bgColor = theme.getRegular(context);
        textColor = theme.getReverse(context);
        card.setCardBackgroundColor(bgColor);
        textMain.setTextColor(textColor);
        // Link color matches the text color, so links don't stand out against the themed card.
        textMain.setLinkTextColor(textColor);
        textAsk.setTextColor(textColor);
        textAsk.setLinkTextColor(textColor);
    }

    public abstract void bind(@NonNull final Picker item, long taskId);

}
