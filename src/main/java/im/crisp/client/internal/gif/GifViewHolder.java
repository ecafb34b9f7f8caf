package im.crisp.client.internal.gif;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.event.EventDispatcher;
import im.crisp.client.internal.picker.GifItem;

import java.util.Objects;

/**
 * {@link RecyclerView} holder used to bind a single GIF.
 */
final class GifViewHolder extends RecyclerView.ViewHolder {

    /**
     * Reference to image View where Gif is loaded.
     */
    private final ImageView gifImage;

    /**
     * Instance of current image item.
     */
    private GifItem currentItem;

    /**
     * Constructor used to create a {@link GifViewHolder} instance.
     *
     * @param itemView Inflated row view.
     */
    public GifViewHolder(@NonNull View itemView) {
        super(itemView);
        gifImage = itemView.findViewById(R.id.crisp_sdk_gif_img);
    }

    /**
     * Binds given GIF inside current ViewHolder.
     *
     * @param item Item to be bind inside ViewHolder.
     */
    public void bind(final GifItem item) {
        RequestManager glideRequestManager = Glide.with(itemView);

        // Null items are the adapter's placeholder rows. They are shown empty and have no click
        // listener, so they cannot be selected.
        if (item == null || item.getUrl() == null) {
            clearImage(glideRequestManager);
            itemView.setOnClickListener(null);
        } else {
            loadGif(item, glideRequestManager);
            // The lambda captures this item, so the click reports the item bound at this moment.
            itemView.setOnClickListener(v -> EventDispatcher.getInstance().onGifSelected(item));
        }
    }

    /**
     * Loads GIF in Glide and sets chosen item reference.
     *
     * @param item GIF item to be loaded in ImageView.
     * @param glideRequestManager Glide library manager used to load target.
     */
    private void loadGif(GifItem item, RequestManager glideRequestManager) {
        // Clearing first cancels the recycled holder's previous request and removes its old GIF
        // before the new load starts.
        clearImage(glideRequestManager);
        currentItem = item;

        // Load GIF in RecyclerView item.
        glideRequestManager
                .load(Objects.requireNonNull(item.getUrl()).toExternalForm())
                .centerCrop()
                .into(gifImage);
    }

    /**
     * Helper method used to reset Glide state.
     *
     * @param glideRequestManager Reference of {@link RequestManager} instance to be cleared.
     */
    private void clearImage(RequestManager glideRequestManager) {
        // Both the Glide request and the displayed bitmap are cleared, so nothing from a previous
        // binding remains visible.
        glideRequestManager.clear(gifImage);
        currentItem = null;
        gifImage.setImageBitmap(null);
    }
}
