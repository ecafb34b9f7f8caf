/*
 * Shows carousel items as cards with an optional image, a title, a description and a nested list
 * of action buttons. Each bind loads the image with Glide, sets the nested list's minimum height
 * from its button count and gives it a new CarouselActionAdapter. The per-button height is a
 * static value shared by all holders and computed once from 36 dp.
 */
package im.crisp.client.internal.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.picker.carousel.CarouselItem;
import im.crisp.client.internal.util.AvatarUrlBuilder;
import im.crisp.client.internal.util.DimensionUtils;

import java.util.List;

final class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

    private final List<CarouselItem> items;

    public static final class CarouselViewHolder extends RecyclerView.ViewHolder {

        /**
         * Pixel height per action button, shared by every holder. Zero means not computed yet, so
         * the first constructed holder fills it using its view's context.
         */
        private static int actionHeight;

        private final CardView cardView;
        private final RecyclerView actionsView;
        private final AppCompatImageView imageView;
        private final MaterialTextView titleView;
        private final MaterialTextView descriptionView;

        private void bind(CarouselItem carouselItem) {
            List<CarouselItem.CarouselAction> actions = carouselItem.getActions();
            String imageUrl = carouselItem.getImageUrl();
            if (imageUrl != null) {
                // clear cancels any load still pending on a recycled holder before the new request
                // starts. The URL is passed through AvatarUrlBuilder.buildOriginalUrl and the
                // image is center-cropped to fill the view.
                RequestManager requestManager = Glide.with(this.itemView);
                requestManager.clear(this.imageView);
                requestManager.load(AvatarUrlBuilder.buildOriginalUrl(imageUrl)).centerCrop().into(this.imageView);
                // Hiding the view keeps a recycled
                // holder from showing an old image when there is no URL.
                this.imageView.setVisibility(View.VISIBLE);
            } else {
                this.imageView.setVisibility(View.GONE);
            }
            this.titleView.setText(carouselItem.getTitle());
            this.descriptionView.setText(carouselItem.getDescription());
            // Example: 3 actions give a minimum height of 3 × actionHeight, which is 108 dp in
            // pixels. With no actions the minimum is 0.
            this.actionsView.setMinimumHeight(actions.size() * actionHeight);
            // Posting with zero delay runs requestLayout on a later pass of the main loop, after
            // the current bind has finished. The card is then measured again with its new texts
            // and minimum height.
            this.cardView.postDelayed(this.cardView::requestLayout, 0);
            // A new action adapter is created on each bind, so the nested list shows only this
            // item's actions.
            this.actionsView.setAdapter(new CarouselActionAdapter(actions));
        }

        private CarouselViewHolder(View view) {
            super(view);
            if (actionHeight == 0) {
                actionHeight = DimensionUtils.dpToPx(view.getContext(), 36);
            }
            this.cardView = view.findViewById(R.id.crisp_sdk_target_card);
            this.imageView = view.findViewById(R.id.crisp_sdk_target_image);
            this.titleView = view.findViewById(R.id.crisp_sdk_target_title);
            this.descriptionView = view.findViewById(R.id.crisp_sdk_target_description);
            this.actionsView = view.findViewById(R.id.crisp_sdk_target_actions);
        }
    }

    public CarouselAdapter(List<CarouselItem> list) {
        this.items = list;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(CarouselViewHolder carouselViewHolder, int i) {
        carouselViewHolder.bind(this.items.get(i));
    }

    @Override
    public CarouselViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CarouselViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.crisp_sdk_row_message_content_carousel, viewGroup, false));
    }
}
