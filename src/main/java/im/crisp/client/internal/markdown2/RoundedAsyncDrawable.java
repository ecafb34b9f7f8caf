/*
 * Draws a loaded image clipped to rounded corners and, for videos, stacks a centred play button on
 * top of it. Loading, bounds and the result drawable come from Markwon's AsyncDrawable; this class
 * only changes how the result is painted.
 */
package im.crisp.client.internal.markdown2;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

final class RoundedAsyncDrawable extends AsyncDrawable {
  private final int radius;

  private final boolean isVideo;

  private final BitmapDrawable playButton;

  public RoundedAsyncDrawable(
      @NonNull String destination,
      @NonNull AsyncDrawableLoader loader,
      @NonNull ImageSizeResolver imageSizeResolver,
      @Nullable ImageSize imageSize,
      int radius,
      @Nullable Boolean isVideo,
      @Nullable BitmapDrawable playButton) {
    super(destination, loader, imageSizeResolver, imageSize);
    this.radius = radius;
    // A null flag from the render props counts as not a video.
    this.isVideo = isVideo != null && isVideo;
    this.playButton = playButton;
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    // nothing to draw until the drawable result is available
    if (!hasResult()) {
      return;
    }

    final Rect bounds = getBounds();

    final Path path = new Path();
    // The radius is in pixels, converted from dp by the factory that creates this drawable.
    path.addRoundRect(new RectF(bounds.left, bounds.top, bounds.width(), bounds.height()), radius, radius, Path.Direction.CW);
    canvas.clipPath(path);

    final Drawable result = getResult();

    if (isVideo) {
      // Centre gravity draws the bitmap at its own size in the middle of the bounds instead of
      // stretching it over the image.
      playButton.setGravity(Gravity.CENTER);
      playButton.setBounds(getBounds());
      Drawable[] layers = new Drawable[]{result, playButton};
      LayerDrawable layerDrawable = new LayerDrawable(layers);
      // LayerDrawable makes itself the callback of its layers when built. This line points the
      // result back at this drawable's callback, so its invalidations still reach the host.
      result.setCallback(getCallback());
      layerDrawable.draw(canvas);
    } else {
      result.draw(canvas);
    }
  }
}
