/*
 * Turns one row view, whose root must be a MaterialButton, into a button for a single contact
 * channel. The constructor tints the icon once, using the theme color for pressed, focused and
 * hovered states and a fixed container color otherwise. bind then sets the icon, the tooltip and
 * the accessibility text, and wires a click that opens the channel and then reports the selection
 * to the chat controller.
 */
package im.crisp.client.internal.header;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.z.ThemeHelper.StringResources;
import im.crisp.client.internal.z.ThemeHelper.ThemeColor;
import im.crisp.client.internal.model.channel.ChannelItem;

final class ChannelViewHolder extends RecyclerView.ViewHolder {

    private final MaterialButton button;

    public ChannelViewHolder(@NonNull View itemView) {
        super(itemView);
        // The cast throws ClassCastException if the row layout's root is not a MaterialButton.
        button = (MaterialButton) itemView;
        Context context = itemView.getContext();
        tintIcon(context);
    }

    private void tintIcon(@NonNull Context context) {
        int themeColor = ThemeColor.getThemeColor().getRegular(context);
        int containerColor = context.getResources().getColor(R.color.crisp_sdk_chat_header_ongoing_channel_icon_default);
        int[] colors = {themeColor, themeColor, themeColor, containerColor};
        // ColorStateList uses the first state set that matches, so the empty set must come last as
        // the fallback; placed first, it would give every state the container color.
        int[][] states = {{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {android.R.attr.state_hovered}, {}};
        ColorStateList tint = new ColorStateList(states, colors);

        button.setIconTint(tint);
    }

    public void bind(@NonNull final ChannelItem item) {
        Context context = itemView.getContext();
        // Icon
        @DrawableRes int iconRes = item.getIconRes(context);
        // A zero resource ID means the item has no icon, and the button then keeps whatever icon
        // it already shows.
        if (iconRes != 0) {
            button.setIconResource(iconRes);
        }
        // Description
        CharSequence description = StringResources.getString(context, item.getLabelRes(context));
        TooltipCompat.setTooltipText(button, description);
        button.setContentDescription(description);
        // Click
        button.setOnClickListener(view -> {
            // The channel is opened before the controller hears of the selection.
            item.open(context);
            ChatController.getInstance().onChannelSelected();
        });
    }

}
