/*
 * Binds one avatar row, whose root must be a ShapeableImageView, to either an operator or the
 * website. Both paths clear any earlier Glide request on the placeholder loader, show the
 * placeholder, and then start a circle-cropped load of an avatar URL sized to a pixel size that is
 * computed once and cached in a static field. Each path sets the tooltip and the content
 * description to the same text.
 */
package im.crisp.client.internal.header;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.google.android.material.imageview.ShapeableImageView;

import im.crisp.client.R;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.z.MessageFormatter;
import im.crisp.client.internal.z.ThemeHelper.StringResources;
import im.crisp.client.internal.z.ThemeHelper.ThemeColor;
import im.crisp.client.internal.exception.ConfigurationException;
import im.crisp.client.internal.image.AvatarPlaceholderLoader;
import im.crisp.client.internal.core.ActivityLifecycleTracker;
import im.crisp.client.internal.util.AvatarUrlBuilder;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.DimensionUtils;

final class OperatorViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by all instances. Zero means not yet computed, and the first constructor fills it
     * with 44dp converted to pixels.
     */
    private static int avatarSize = 0;

    private final AvatarPlaceholderLoader avatar;

    public OperatorViewHolder(@NonNull View itemView) {
        super(itemView);
        Context context = itemView.getContext();

        // Computed only once, so later holders reuse the density of the first holder's context.
        if (OperatorViewHolder.avatarSize == 0) {
            OperatorViewHolder.avatarSize = DimensionUtils.dpToPx(context, 44);
        }

        ShapeableImageView image = (ShapeableImageView) itemView;
        image.setStrokeColor(ColorUtils.toColorStateList(ThemeColor.getThemeColor().getRegular(context)));
        // The loader wraps the image view, and it is the target both for clearing and for every
        // Glide load of this row.
        avatar = new AvatarPlaceholderLoader(image);
    }

    @MainThread
    public void bind(@NonNull final Operator operator) {
        String url = AvatarUrlBuilder.buildAvatarUrl(AvatarUrlBuilder.AvatarSource.OPERATOR, operator.getUserId(), null, OperatorViewHolder.avatarSize);

        // Avatar
        RequestManager glide = Glide.with(this.itemView);
        // Clearing first cancels a load started for this row's earlier binding, so a slow earlier
        // image cannot land over this one after recycling.
        glide.clear(avatar);
        avatar.showPlaceholder();

        RequestBuilder<Drawable> request = glide.load(url)
                .circleCrop();
        request.into(avatar);

        // Tooltip
        String tooltip = MessageFormatter.formatOperatorName(itemView.getContext(), operator.getName());
        itemView.setContentDescription(tooltip);
        TooltipCompat.setTooltipText(itemView, tooltip);
    }

    @MainThread
    public void bindWebsite(final int count) {
        String url;
        try {
            url = AvatarUrlBuilder.buildAvatarUrl(AvatarUrlBuilder.AvatarSource.WEBSITE,
                    ActivityLifecycleTracker.getWebsiteId(), null, OperatorViewHolder.avatarSize);
        } catch (ConfigurationException e) {
            url = null;
        }

        // Avatar
        RequestManager glide = Glide.with(this.itemView);
        glide.clear(avatar);
        avatar.showPlaceholder();

        // A null URL skips the load, leaving the placeholder shown by the step above.
        if (url != null) {
            RequestBuilder<Drawable> request = glide.load(url)
                    .circleCrop();
            request.into(avatar);
        }

        // Tooltip
        Context context = itemView.getContext();

        // A count of zero or less clears the tooltip, which may hold an operator's name from an
        // earlier binding of the row.
        String tooltip = null;
        if (count > 0) {
            tooltip = context.getString(R.string.crisp_sdk_header_operators_more, count);
        }
        itemView.setContentDescription(tooltip);
        TooltipCompat.setTooltipText(itemView, tooltip);
    }

}
