/*
 * Fills an image view for a ShimmerImageTarget: bindView puts a fixed operator-avatar drawable
 * from resources into it, and bindImage replaces that with whatever drawable it is handed.
 */
package im.crisp.client.internal.image;

import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.image2.ShimmerImageTarget;

public final class AvatarPlaceholderLoader extends ShimmerImageTarget {

    public AvatarPlaceholderLoader(AppCompatImageView view) {
        super(view);
    }

    public AvatarPlaceholderLoader(AppCompatImageView view, ShimmerFrameLayout shimmerContainer) {
        super(view, shimmerContainer);
    }

    @Override
    public void bindView(AppCompatImageView view) {
        // Passing a null theme inflates the drawable without any theme applied.
        view.setImageDrawable(view.getResources().getDrawable(R.drawable.crisp_sdk_header_operator_avatar, null));
    }

    @Override
    public void bindImage(AppCompatImageView view, Drawable resource) {
        view.setImageDrawable(resource);
    }
}
