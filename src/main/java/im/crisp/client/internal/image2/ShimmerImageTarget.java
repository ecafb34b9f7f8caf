/*
 * Glide target that puts a loaded drawable into an image view and drives an optional shimmer
 * effect around it. Both views are held through weak references, so each method first fetches them
 * and skips any view that has been collected. A ready resource goes through showDrawable, which
 * passes a drawable accepted by AvatarUrlBuilder.isValidDrawable to the subclass's bindImage and
 * then hides the shimmer. A cleared or failed load rebinds the placeholder through bindView and
 * hides the shimmer, while reload rebinds and starts it.
 */
package im.crisp.client.internal.image2;

import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.util.AvatarUrlBuilder;

import java.lang.ref.WeakReference;

public abstract class ShimmerImageTarget extends CustomTarget<Drawable> {

  protected final WeakReference<AppCompatImageView> imageViewRef;
  protected final WeakReference<ShimmerFrameLayout> shimmerLayoutRef;

  public ShimmerImageTarget(final AppCompatImageView imageView) {
    // With no layout, the shimmer reference always yields null, so starting and stopping the
    // shimmer do nothing.
    this(imageView, null);
  }

  public ShimmerImageTarget(
      final AppCompatImageView imageView, final ShimmerFrameLayout shimmerLayout) {
    super();

    imageViewRef = new WeakReference<>(imageView);
    shimmerLayoutRef = new WeakReference<>(shimmerLayout);
  }

  public void showDrawable(Drawable resource, Transition transition) {
    AppCompatImageView imageView = imageViewRef.get();
    if (imageView != null && AvatarUrlBuilder.isValidDrawable(resource)) {
      bindImage(imageView, resource);
    }

    // Runs even when the view is gone or the drawable is rejected, so a rejected result still ends
    // the shimmer.
    stopShimmer();
  }

  public void stopShimmer() {
    ShimmerFrameLayout shimmerLayout = shimmerLayoutRef.get();
    if (shimmerLayout != null && shimmerLayout.isShimmerVisible()) {
      shimmerLayout.hideShimmer();
    }
  }

  public final void reload() {
    refresh(true);
  }

  public void startShimmer() {
    ShimmerFrameLayout shimmerLayout = shimmerLayoutRef.get();
    if (shimmerLayout != null && !shimmerLayout.isShimmerVisible()) {
      shimmerLayout.showShimmer(true);
    }
  }

  @Override
  public void onLoadCleared(Drawable placeholder) {
    clearPlaceholder();
  }

  @Override
  public void onLoadFailed(Drawable errorDrawable) {
    clearPlaceholder();
  }

  @Override
  public void onResourceReady(
      Drawable resource, Transition<? super Drawable> transition) {
    showDrawable(resource, transition);
  }

  public abstract void bindImage(AppCompatImageView imageView, Drawable drawable);

  public abstract void bindView(AppCompatImageView imageView);

  private void refresh(boolean shimmerState) {
    AppCompatImageView imageView = imageViewRef.get();
    if (imageView != null) {
      bindView(imageView);
      // The shimmer starts only if the image view is still alive, because this check sits inside
      // the null test.
      if (shimmerState) {
        startShimmer();
      }
    }
  }

  /**
   * Binds the placeholder while a new load starts; the shimmer is left as it is.
   */
  public final void showPlaceholder() {
    refresh(false);
  }

  public final void clearPlaceholder() {
    refresh(false);
    stopShimmer();
  }
}
