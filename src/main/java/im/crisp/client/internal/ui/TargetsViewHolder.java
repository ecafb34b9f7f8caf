/*
 * Shows a message card with markdown text above a horizontal list of targets. The constructor sets
 * up the list's layout manager and spacing, then themes the card and text. bind renders the text
 * in the theme's reverse color and gives the list a new carousel adapter on every binding.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.y.SpacingItemDecoration;
import im.crisp.client.internal.z.ThemeHelper.ThemeColor;
import im.crisp.client.internal.picker.TargetsItem;
import im.crisp.client.internal.ui.views.WrapMaxHeightLinearLayoutManager;

final class TargetsViewHolder extends MessageViewHolder  {

    private final CardView card;
    private final TextView text;
    private final RecyclerView targets;

    /**
     * Set by bindStatusTexts and read by bind to color the rendered markdown.
     */
    private int textColor;

    public TargetsViewHolder(@NonNull View itemView) {
        super(itemView);

        Context context = itemView.getContext();

        card = itemView.findViewById(R.id.crisp_sdk_message_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text);
        targets = itemView.findViewById(R.id.crisp_sdk_message_targets);

        targets.setLayoutManager(new WrapMaxHeightLinearLayoutManager(context));
        // Spacing between targets is added as an item decoration, so the carousel items themselves
        // carry no margins.
        targets.addItemDecoration(new SpacingItemDecoration(context, RecyclerView.HORIZONTAL, 4));

        // Calling this from the constructor fills textColor before any bind can use it.
        bindStatusTexts(itemView.getContext());
    }

    @Override
    public void bindStatusTexts(Context context) {
        super.bindStatusTexts(context);
        ThemeColor theme = ThemeColor.getThemeColor();
        @ColorInt int bgColor = theme.getRegular(context);
        textColor = theme.getReverse(context);

        this.card.setCardBackgroundColor(bgColor);
        this.text.setTextColor(this.textColor);
        this.text.setLinkTextColor(this.textColor);
    }

    @MainThread
    public void bind(@NonNull final TargetsItem item) {
        renderMarkdown(this.card, this.textColor, this.textColor, this.text, item.getText());

        // The cast relies on the constructor having installed this layout manager. reset runs
        // before the new adapter is attached, so the layout starts from its reset state rather
        // than from the row's previous binding.
        WrapMaxHeightLinearLayoutManager layout = (WrapMaxHeightLinearLayoutManager) this.targets.getLayoutManager();
        layout.reset();
        // A new adapter is built for each bind instead of reusing and updating the old one.
        CarouselAdapter adapter = new CarouselAdapter(item.getTargets());
        this.targets.setAdapter(adapter);
    }

}
