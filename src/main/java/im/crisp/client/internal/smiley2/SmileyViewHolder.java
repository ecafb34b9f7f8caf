package im.crisp.client.internal.smiley2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.util.ColorUtils;

/**
 * ViewHolder for individual smileys
 */
final class SmileyViewHolder extends RecyclerView.ViewHolder {

    private final MaterialButton smileyButton;

    /**
     * Constructor for SmileyViewHolder
     *
     * @param itemView the view associated with this ViewHolder
     */
    public SmileyViewHolder(@NonNull View itemView) {
        super(itemView);
        smileyButton = itemView.findViewById(R.id.crisp_sdk_smiley_img);
        // The ripple is set once per holder, not in bind, because the theme color does not depend
        // on which smiley is shown.
        var themeColor = ThemeHelper.ThemeColor.getThemeColor();
        var color = ColorUtils.toRippleColor(themeColor.getRegular(itemView.getContext()));
        smileyButton.setRippleColor(color);
    }

    /**
     * Binds a smiley item to the view
     *
     * @param smileyItem the smiley to bind
     */
    public void bind(Smiley smileyItem) {
        smileyButton.setIconResource(smileyItem.getDrawableResId(itemView.getContext()));
        // The listener is replaced on every bind, so a recycled holder sends the smiley it shows
        // now, not one it showed before.
        smileyButton.setOnClickListener(v -> ChatController.getInstance().selectSmiley(smileyItem));
    }
}
