/*
 * Widens any image narrower than the text area to the full canvas width and scales its height by
 * the same ratio. Images at least as wide as the canvas fall back to Markwon's default resolution.
 */
package im.crisp.client.internal.markdown2;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolverDef;

public final class MinWidthImageSizeResolver extends ImageSizeResolverDef {

  @NonNull
  @Override
  public Rect resolveImageSize(ImageSize imageSize,
                               final Rect imageBounds,
                                final int canvasWidth, final float textSize) {

    int width = imageBounds.width();

    // Make the image take up the text line
    if (width < canvasWidth) {
      // For example, a 200x150 image on a 400px canvas gives a ratio of 2.0 and a 400x300
      // rectangle.
      float ratio = (float) canvasWidth / (float) width;
      int height = (int) Math.floor(imageBounds.height() * ratio);
      return new Rect(0, 0, canvasWidth, height);
    }

    return super.resolveImageSize(
      imageSize,
      imageBounds,
      canvasWidth,
      textSize
    );
  }
}
