/*
 * Shows a chat bubble of text with an optional attachment preview under it. setAlignment picks the
 * gravity and the bubble and text colors for the sender's side and stores the text color in
 * textColor. setTextContent then renders markdown with that stored color, so it uses whatever
 * setAlignment last set (zero before the first call). bind(attachment) switches the title button
 * and the preview card on or off independently of the text, and either one opens the attachment
 * when tapped.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.attachment.MessageAttachment;
import im.crisp.client.internal.z.ThemeHelper;

final class TextMessageViewHolder extends MessageViewHolder {

    /** Displays the text message content */
    @NonNull
    private final MaterialTextView text;
    /** Text color */
    private int textColor;
    /** Root view for message body */
    @NonNull
    private final CardView card;
    /** Root view of the preview card */
    @NonNull
    private final CardView previewCard;
    /** Content preview of message's attachment (when image), */
    @NonNull
    private final AppCompatImageView previewImage;
    /** Button to overlay on top of [previewImage] to imply that the preview can be played */
    @NonNull
    private final AppCompatImageView previewPlay;
    /** Title of message's attachment */
    @NonNull
    private final MaterialButton previewTitle;

    /**
     * Only looks up the views; colors are applied later by setAlignment rather than here.
     */
    public TextMessageViewHolder(@NonNull final View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_text_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text_text);
        previewCard = itemView.findViewById(R.id.crisp_sdk_message_text_preview);
        previewImage = itemView.findViewById(R.id.crisp_sdk_message_text_preview_img);
        previewPlay = itemView.findViewById(R.id.crisp_sdk_message_text_preview_play);
        previewTitle = itemView.findViewById(R.id.crisp_sdk_message_text_preview_title);
    }

    @Override
    public void setAlignment(final boolean isMine) {
        super.setAlignment(isMine);
        // Own messages are pushed to the end side and others to the start side; contentLayout must
        // be a LinearLayoutCompat for this cast to succeed.
        final int gravity = isMine ? Gravity.END : Gravity.START;
        ((LinearLayoutCompat)contentLayout).setGravity(gravity);

        // Colors are reapplied on every alignment because a recycled holder can switch from one
        // sender side to the other.
        applyColors(itemView.getContext(), isMine);
    }

    private void applyColors(@NonNull final Context context, final boolean isMine) {
        // Overrides for status texts
        bindStatusTexts(context);

        // Bubble colors
        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int regularColor = themeColor.getRegular(context);
        final int reverseColor = themeColor.getReverse(context);
        final Resources resources = context.getResources();
        final int mineBackgroundColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        final int mineForegroundColor = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);
        // Own messages take both colors from resources; others use the theme's regular color as
        // background with its reverse as text, matching the picker and typing bubbles.
        final int backgroundColor = isMine ? mineBackgroundColor : regularColor;
        textColor = isMine ? mineForegroundColor : reverseColor;
        card.setCardBackgroundColor(backgroundColor);
        text.setTextColor(textColor);
        text.setLinkTextColor(textColor);
    }

    /**
     * Sets the text enclosed within this view holder.
     *
     * @param content The content to display.
     */
    public void setTextContent(@NonNull final String content) {
        // Set message text
        renderMarkdown(card, textColor, textColor, text, content);
    }

    /**
     * Display an attachment's content in a special way, like a video, image, file, ...
     *
     * @param attachment The attachment to preview.
     */
    public void bind(@Nullable final MessageAttachment attachment) {
        final RequestManager requestManager = Glide.with(itemView);
        // A null attachment hides the title and the preview, drops their click listeners and
        // cancels any pending image load, so a recycled row shows nothing left over from its
        // previous message.
        if (attachment == null) {
            previewTitle.setOnClickListener(null);
            previewTitle.setVisibility(View.GONE);
            previewTitle.setText(null);
            previewCard.setOnClickListener(null);
            previewCard.setVisibility(View.GONE);
            requestManager.clear(itemView);
            previewImage.setImageDrawable(null);
            previewPlay.setVisibility(View.GONE);
            return;
        }
        final Context context = itemView.getContext();
        final boolean canPlay = attachment.isPlayable();
        // Playable attachments get no title button, so their only tap target is the preview card
        // with its play overlay; a playable attachment without a preview therefore shows neither.
        if (canPlay) {
            previewTitle.setOnClickListener(null);
            previewTitle.setVisibility(View.GONE);
            previewTitle.setText(null);
        } else {
            previewTitle.setText(attachment.getTitle());
            previewTitle.setOnClickListener((view) -> onTitleClicked(attachment, context, view));
            previewTitle.setVisibility(View.VISIBLE);
        }
        if (attachment.hasPreview()) {
            // Clearing first cancels a load started by an earlier bind, so a slower old image
            // cannot land in previewImage after the new one.
            requestManager.clear(itemView);
            requestManager
                .load(attachment.getPreviewUrl().toString())
                .into(previewImage);
            previewPlay.setVisibility(canPlay ? View.VISIBLE : View.GONE);
            previewCard.setOnClickListener((view) -> onPreviewClicked(attachment, context, view));
            previewCard.setVisibility(View.VISIBLE);
        } else {
            requestManager.clear(itemView);
            previewImage.setImageDrawable(null);
            previewPlay.setVisibility(View.GONE);
            previewCard.setOnClickListener(null);
            previewCard.setVisibility(View.GONE);
        }
    }

    /** Handles visitor's interaction to the title button for an attachment's preview */
    private static void onTitleClicked(@NonNull final MessageAttachment attachment, @NonNull final Context context, @NonNull final View view) {
        attachment.open(context);
    }

    /** Handles visitor's interaction to any attachment's preview */
    private static void onPreviewClicked(@NonNull final MessageAttachment attachment, @NonNull final Context context, @NonNull final View view) {
        attachment.open(context);
    }
}
