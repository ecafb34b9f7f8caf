/*
 * Square drawable that starts a Glide load in its constructor and paints the loaded image once it
 * arrives. The Glide target hands the result to setImage, which copies the current bounds, alpha
 * and color filter onto the image. It then invalidates both this drawable and the host view, so
 * the new pixels appear. Alpha and filter set before the load are kept in fields and applied at
 * that point, while later changes go straight to the image. Glide.with(host) ties the request to
 * the host view's lifecycle.
 */
package im.crisp.client.internal.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import im.crisp.client.internal.util.DimensionUtils;

/**
 * A square drawable of sizeDp that shows the image loaded from url, and invalidates its host view
 * once the image arrives (e.g. a button icon). It draws nothing until then.
 */
public final class UrlDrawable extends Drawable {
    @NonNull
    private final View host;
    private final int size;
    private int alpha = 255;
    @Nullable
    private ColorFilter colorFilter;
    @Nullable
    private Drawable image;

    public UrlDrawable(@NonNull String url, @NonNull View host, int sizeDp) {
        this.host = host;
        // Size in pixels, used for the bounds and for both intrinsic dimensions; for example, 24
        // dp at density 2 gives 48 px.
        this.size = DimensionUtils.dpToPx(host.getContext(), sizeDp);
        setBounds(0, 0, size, size);
        // The target asks Glide for exactly size by size pixels, so the decoded image fits the
        // bounds set just above.
        Glide.with(host).load(url).into(new CustomTarget<Drawable>(size, size) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                setImage(resource);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Glide calls this when it clears the resource; dropping the reference makes draw
                // paint nothing instead of a released image.
                setImage(null);
            }
        });
    }

    private void setImage(@Nullable Drawable drawable) {
        image = drawable;
        if (drawable != null) {
            drawable.setBounds(getBounds());
            drawable.setAlpha(alpha);
            drawable.setColorFilter(colorFilter);
        }
        invalidateSelf();
        host.invalidate();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (image != null) {
            image.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        if (image != null) {
            image.setBounds(bounds);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (image != null) {
            image.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (image != null) {
            image.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
