/*
 * Shows an image attachment message: bind loads the attachment URL into the image view with Glide,
 * center-cropped, and makes the content area open the attachment through ChatController.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import im.crisp.client.R;
import im.crisp.client.internal.chat.ChatController;
import im.crisp.client.internal.picker.AttachmentMessageParams;

final class ImageAttachmentViewHolder extends MessageViewHolder {
	private final AppCompatImageView image;

  /**
   * @param itemView {@link #itemView}
   */
  public ImageAttachmentViewHolder(View itemView) {
    super(itemView);

    image = itemView.findViewById(R.id.crisp_sdk_image_message);

    Context context = itemView.getContext();
    bindStatusTexts(context);
  }

	private static void onImageClicked(AttachmentMessageParams params, View view) {
		ChatController.getInstance().openAttachment(params);
	}

  public void bind(AttachmentMessageParams params) {
		Glide.with(itemView)
			.load(params.getUrl().toString())
      .centerCrop()
			.into(image);
		// The click listener is replaced on every bind, so a recycled holder opens the attachment
		// it currently shows.
		contentLayout.setOnClickListener(v -> onImageClicked(params, v));
  }
}
