/*
 * Shows a GIF message image by loading it with Glide, center-cropped, into the image view, or
 * clears the view when there is no item or no URL. Every load first clears the previous request
 * and then remembers the item. Clearing resets both the remembered item and the displayed bitmap.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.picker.GifItem;

import java.util.Objects;

final class GifMessageViewHolder extends MessageViewHolder {

    private final AppCompatImageView imageView;
    private GifItem attachment;

    public GifMessageViewHolder(@NonNull View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);

        Context context = itemView.getContext();
        // Status texts are bound once at creation, not on each bind.
        bindStatusTexts(context);
    }

    @MainThread
    public void bind(@Nullable final GifItem item) {
        RequestManager glide = Glide.with(this.itemView);
        if (item == null || item.getUrl() == null) {
            this.clearImage(glide);
        } else {
            this.loadImage(item, glide);
        }
    }

    @MainThread
    private void loadImage(@NonNull final GifItem attachment,
                           @NonNull final RequestManager glide) {
        // Clearing before the load cancels a request from the row's earlier binding, so it can't
        // finish into this recycled view.
        clearImage(glide);
        this.attachment = attachment;
        // requireNonNull holds here because bind routes a null URL to clearImage.
        glide.load(Objects.requireNonNull(attachment.getUrl()).toExternalForm())
                .centerCrop()
                .into(this.imageView);
    }

    @MainThread
    private void clearImage(@NonNull final RequestManager glide) {
        glide.clear(this.imageView);
        this.attachment = null;
        this.imageView.setImageBitmap(null);
    }

}
