/*
 * Shows a carousel card's actions as a list of themed buttons. Each row is inflated from the
 * action row layout and colored from the current theme when its holder is created. On bind it gets
 * the action's label and a fresh click handler. A click passes the action's URL, with the row's
 * context, to BrowserUtils.openUrl.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.picker.carousel.CarouselItem;
import im.crisp.client.internal.util.BrowserUtils;
import im.crisp.client.internal.util.ColorUtils;

import java.util.List;

final class CarouselActionAdapter extends RecyclerView.Adapter<CarouselActionAdapter.ActionViewHolder> {

    /**
     * Held by reference, not copied. getItemCount and onBindViewHolder read it directly, so the
     * RecyclerView must be told of any change to this list.
     */
    private final List<CarouselItem.CarouselAction> actions;

    public static final class ActionViewHolder extends RecyclerView.ViewHolder {
        private ActionViewHolder(View view) {
            super(view);
            applyTheme(view.getContext());
        }

        /**
         * Colors are read once, when the holder is created, not on each bind, so a holder keeps
         * the theme colors it started with. The background is tinted with the theme's regular
         * color and the text with its reverse color. The cast requires the inflated row root to be
         * a MaterialButton.
         */
        private void applyTheme(Context context) {
            ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
            int regular = themeColor.getRegular(context);
            int reverse = themeColor.getReverse(context);
            this.itemView.setBackgroundTintList(ColorUtils.toColorStateList(regular));
            ((MaterialButton) this.itemView).setTextColor(reverse);
        }

        /**
         * The clicked view argument is not used; the URL is opened with the item view's context.
         */
        private void openLink(CarouselItem.CarouselAction carouselAction, View view) {
            BrowserUtils.openUrl(this.itemView.getContext(), carouselAction.getUrl());
        }

        private void bind(CarouselItem.CarouselAction carouselAction) {
            ((MaterialButton) this.itemView).setText(carouselAction.getLabel());
            // The click goes to openLink. The listener is replaced on every bind, so a
            // recycled button never opens the previous action's URL.
            this.itemView.setOnClickListener(view -> openLink(carouselAction, view));
        }
    }

    public CarouselActionAdapter(List<CarouselItem.CarouselAction> list) {
        this.actions = list;
    }

    @Override
    public int getItemCount() {
        return this.actions.size();
    }

    @Override
    public void onBindViewHolder(ActionViewHolder actionViewHolder, int i) {
        actionViewHolder.bind(this.actions.get(i));
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because RecyclerView adds the row itself. The viewType
        // argument is ignored since every row uses the same layout.
        return new ActionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.crisp_sdk_row_message_content_carousel_action, viewGroup, false));
    }
}
