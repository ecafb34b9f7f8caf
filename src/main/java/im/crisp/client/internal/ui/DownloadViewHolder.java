/*
 * Shows a file attachment message as a card with the file name and a download button. A click asks
 * the attachment params to download, using the row's context. Colors depend on the side the
 * message is on: setAlignment runs the base alignment and then recolors the card, text and button.
 * Binding only sets the name and the click handler.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.util.ColorUtils;

final class DownloadViewHolder extends MessageViewHolder {

    private final MaterialCardView card;
    private final MaterialButton downloadButton;
    private final AppCompatTextView messageText;

    public DownloadViewHolder(View view) {
        super(view);
        this.card = view.findViewById(R.id.crisp_sdk_message_content);
        this.messageText = view.findViewById(R.id.crisp_sdk_text_message);
        this.downloadButton = view.findViewById(R.id.crisp_sdk_download_message);
    }

    /**
     * Messages marked mine keep the resource bubble colors for the card and text, and the theme's
     * regular color for the button. Other messages use regular for the card, shade900 for the
     * button and reverse for the text. The button icon is tinted reverse either way. The base
     * status texts are refreshed first with the same context.
     */
    private void applyColors(Context context, boolean isMine) {
        bindStatusTexts(context);
        ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        int regular = themeColor.getRegular(context);
        int shade900 = themeColor.getShade900(context);
        int reverse = themeColor.getReverse(context);
        Resources resources = context.getResources();
        int cardColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        int textColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);
        if (!isMine) {
            cardColor = regular;
        }
        if (!isMine) {
            regular = shade900;
        }
        if (!isMine) {
            textColor = reverse;
        }
        this.card.setCardBackgroundColor(cardColor);
        this.downloadButton.setBackgroundColor(regular);
        this.downloadButton.setIconTint(ColorUtils.toColorStateList(reverse));
        this.messageText.setTextColor(textColor);
        this.messageText.setLinkTextColor(textColor);
    }

    private void onDownloadClick(AttachmentMessageParams attachmentMessageParams, View view) {
        attachmentMessageParams.download(this.itemView.getContext());
    }

    @Override
    public void setAlignment(boolean isMine) {
        super.setAlignment(isMine);
        applyColors(this.itemView.getContext(), isMine);
    }

    public void bind(AttachmentMessageParams attachmentMessageParams) {
        this.messageText.setText(attachmentMessageParams.getName());
        // The click goes to onDownloadClick with this attachment. The listener is
        // replaced on every bind, so a recycled row never downloads an old file.
        this.downloadButton.setOnClickListener(view -> onDownloadClick(attachmentMessageParams, view));
    }
}
