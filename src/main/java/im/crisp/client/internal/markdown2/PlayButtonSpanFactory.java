/*
 * Builds the span for each rendered image: an AsyncDrawableSpan around a RoundedAsyncDrawable,
 * with a play button overlay for videos. The corner radius and the play button bitmap are resolved
 * once per factory. Each getSpans call reads the destination, size, video flag and link flag from
 * the render props set by the image visitor.
 */
package im.crisp.client.internal.markdown2;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;

import im.crisp.client.internal.util.DimensionUtils;

public final class PlayButtonSpanFactory extends ImageSpanFactory {
    private final BitmapDrawable playButton;

    private final int radius;

    public PlayButtonSpanFactory(Context context) {
        this.radius = DimensionUtils.dpToPx(context, 4);
        // A resource id of 0 means no drawable with that name was found, so the button stays null.
        // A found resource must be a bitmap for the cast to hold.
        final int drawableResource = DimensionUtils.getDrawableResourceId(context, "crisp_play_button");
        final BitmapDrawable playButton;
        if (drawableResource != 0) {
            playButton = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), drawableResource, null);
        } else {
            playButton = null;
        }
        this.playButton = playButton;
    }

    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // require fails if no destination was set, while a missing link flag counts as false.
        return new AsyncDrawableSpan(
                configuration.theme(),
                new RoundedAsyncDrawable(
                        ImageProps.DESTINATION.require(props),
                        configuration.asyncDrawableLoader(),
                        configuration.imageSizeResolver(),
                        ImageProps.IMAGE_SIZE.get(props),
                        radius,
                        MarkwonImageProps.imageIsVideo.get(props),
                        playButton
                ),
                AsyncDrawableSpan.ALIGN_BOTTOM,
                ImageProps.REPLACEMENT_TEXT_IS_LINK.get(props, Boolean.FALSE)
        );
    }
}
