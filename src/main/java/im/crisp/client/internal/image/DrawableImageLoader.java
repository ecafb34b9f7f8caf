/*
 * Fills an image view for a ShimmerImageTarget, emptying it in bindView and routing the drawable
 * by view type in bindImage. A ZoomableImageView receives a raw bitmap when the drawable is a
 * BitmapDrawable and the drawable otherwise, while any other view receives the drawable as is.
 */
package im.crisp.client.internal.image;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.image2.ShimmerImageTarget;
import im.crisp.client.internal.zoom.ZoomableImageView;

public final class DrawableImageLoader extends ShimmerImageTarget {

    public DrawableImageLoader(AppCompatImageView view) {
        super(view);
    }

    public DrawableImageLoader(AppCompatImageView view, ShimmerFrameLayout shimmerContainer) {
        super(view, shimmerContainer);
    }

    @Override
    public void bindView(AppCompatImageView view) {
        // Setting null leaves the view empty instead of keeping a previous image.
        view.setImageDrawable(null);
    }

    @Override
    public void bindImage(AppCompatImageView view, Drawable resource) {
        if (view instanceof ZoomableImageView) {
            // Only a BitmapDrawable exposes a bitmap; GIFs and other drawable types go through
            // setDrawable.
            if (resource instanceof BitmapDrawable) {
                ((ZoomableImageView) view).setBitmap(((BitmapDrawable) resource).getBitmap());
            } else {
                ((ZoomableImageView) view).setDrawable(resource);
            }
        } else {
            view.setImageDrawable(resource);
        }
    }
}
