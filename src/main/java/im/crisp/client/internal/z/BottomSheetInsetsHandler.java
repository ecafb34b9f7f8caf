package im.crisp.client.internal.z;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.crisp.client.R;
import im.crisp.client.internal.util.DimensionUtils;

import java.util.Collections;
import java.util.List;

/**
 * Utility class to manage the behavior of both {@link android.view.WindowInsets.Type#systemBars()} and {@link android.view.WindowInsets.Type#ime()} in a BottomSheet.
 * This class is helpful to :
 * <ul>
 *     <li>Provide a smooth animation for both opening and closing the keyboard.</li>
 *     <li>Prevent the header from being hidden on any kind of screens.</li>
 * </ul>
 */
public final class BottomSheetInsetsHandler extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {

    /**
     * The amount of spacing surrounding the Status Bar at the top of the BottomSheet in pixel size.
     */
    private static int headerOffsetPx;

    /**
     * The offset driven by the ime's animation.
     */
    private int translationOffset;

    /**
     * Cached version of the {@link WindowInsetsCompat} instance.
     * Re-dispatched to the root view when the IME animation ends.
     * @see #onEnd(WindowInsetsAnimationCompat)
     */
    private WindowInsetsCompat lastInsets;

    /**
     * A flag indicating whether the BottomSheet is being animated by the IME.
     */
    private boolean animating;

    /**
     * Root {@link android.view.View} to listen to the {@link OnApplyWindowInsetsListener} instance.
     */
    private View rootView;

    /**
     * This mask selects the keyboard insets, both when reading insets and when matching running
     * animations.
     */
    private static final int IME_TYPE_MASK = WindowInsetsCompat.Type.ime();

    private static final int SYSTEM_BARS_TYPE_MASK = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();

    /**
     * Initialize a Bottom Sheet Insets Handler with an instance of the system BottomSheetDialog's {@link Window}.
     * @param window The System window instance retrieved from the BottomSheetDialog.
     */
    public BottomSheetInsetsHandler(Window window) {
        // DISPATCH_MODE_STOP keeps insets animation callbacks from being dispatched further down
        // to child views.
        super(DISPATCH_MODE_STOP);
        // After this, the window no longer applies system bar insets itself. Every side therefore
        // has to be handled in onApplyWindowInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // The offset is static and computed once, as 10dp at the density of the first window seen,
        // then reused by every instance.
        if (headerOffsetPx == 0) headerOffsetPx = DimensionUtils.dpToPx(window.getContext(), 10);
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        this.rootView = v;
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        final View bottomSheetView = v.findViewById(R.id.crisp_sdk_bottomsheet);
        final View headerPlaceholder = v.findViewById(R.id.crisp_sdk_fragment_header_placeholder);
        // If the expected views are not laid out yet, the insets pass through and lastInsets is
        // left unchanged.
        if (layoutParams == null || bottomSheetView == null || headerPlaceholder == null) return insets;

        final int headerPlaceholderHeight = headerPlaceholder.getMeasuredHeight(); // In Pixel.

        lastInsets = insets;

        final Insets systemInsets = insets.getInsets(SYSTEM_BARS_TYPE_MASK);
        final Insets imeInsets = insets.getInsets(IME_TYPE_MASK);
        final boolean imeVisible = insets.isVisible(IME_TYPE_MASK);

        final int headerTopMargin = systemInsets.top + headerOffsetPx;
        // This value is negative whenever the header is taller than the top inset. For example, a
        // top inset of 80 and a header of 150 give -70, which lifts the header under the status
        // bar.
        final int collapseHeaderMargin = systemInsets.top - headerPlaceholderHeight;
        final int bottomInset = Math.max(imeInsets.bottom, systemInsets.bottom);
        // For example, a header of 150 plus an offset of 30 makes 180. This exceeds a 48px
        // navigation-bar inset but not a 900px keyboard.
        final boolean shouldReduce = (headerPlaceholderHeight + headerOffsetPx) > bottomInset;

        if (imeVisible) {
            // If the IME is visible.

            if (!animating) {
                // If the IME is not animating, we can move the header to be always on the top of the screen & add a padding to the bottom sheet to be able to read the last chat message.
                layoutParams.topMargin = collapseHeaderMargin;
                layoutParams.bottomMargin = 0;
                bottomSheetView.setPadding(0, 0, 0, bottomInset);
            } else {
                // If the IME is animating, we can set the translationY to the offset to make the animation.
                translationOffset = -(headerPlaceholderHeight + headerOffsetPx);
                layoutParams.topMargin = headerTopMargin;
                layoutParams.bottomMargin = shouldReduce ? translationOffset : 0;
                bottomSheetView.setPadding(0, 0, 0, bottomInset + (shouldReduce ? 0 : translationOffset));
            }
        } else {
            // If the IME is hidden.

            layoutParams.bottomMargin = 0;
            if (!animating) {
                // If the IME is not animating, we can move the header to be off the top of the screen, then remove the padding to the bottom sheet.
                layoutParams.topMargin = headerTopMargin;
                bottomSheetView.setPadding(0, 0, 0, bottomInset);
            } else {
                // If the IME is animating, we have to remove the offset of the translation to make the animation.
                translationOffset = headerPlaceholderHeight + headerOffsetPx;
                layoutParams.topMargin = collapseHeaderMargin;
                bottomSheetView.setPadding(0, 0, 0, bottomInset + (headerPlaceholderHeight + headerOffsetPx));
            }
        }

        // Add inset(s) to the root view since it has been disabled by setDecorFitsSystemWindows(window, false).
        v.setPadding(systemInsets.left, 0, systemInsets.right, 0);

        v.setLayoutParams(layoutParams);

        return insets;
    }

    @Override
    public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        if (animation == null) return;

        // Based on the WindowInsetsAnimationCompat value passed, we detect if the IME is currently showing or hiding.

        final WindowInsetsAnimationCompat imeAnimation = findImeAnimation(
                Collections.singletonList(animation)
        );

        // Only the animation passed in is checked. A non-keyboard animation resets the flag, so
        // onApplyWindowInsets takes its static branches.
        animating = imeAnimation != null;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        // Find an IME animation.

        if (!animating) return insets;

        final WindowInsetsAnimationCompat imeAnimation = findImeAnimation(runningAnimations);
        if (imeAnimation == null) return insets;

        // Offset the root layout view.

        if (rootView == null) return insets;

        // For example, an offset of -180 at an interpolated fraction of 0.5 translates the root by
        // -90px.
        rootView.setTranslationY(translationOffset * imeAnimation.getInterpolatedFraction());

        return insets;
    }

    @Override
    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if (animation == null) return;
        if (!animating) return;

        // The flag is cleared before the insets are re-dispatched, so onApplyWindowInsets applies
        // the final static layout instead of the animated one.
        animating = false;
        translationOffset = 0;

        if (rootView != null && lastInsets != null) {
            ViewCompat.dispatchApplyWindowInsets(rootView, lastInsets);
            // translationOffset was just reset, so this always returns the root to a translation
            // of 0.
            rootView.setTranslationY(translationOffset);
        }
    }

    /**
     * Return a found {@link WindowInsetsAnimationCompat} object based on {@link #IME_TYPE_MASK} bitmask in the given list of animations.
     * The result from this method can help determine if the IME is animating.
     * @param runningAnimations A list of running {@link WindowInsetsAnimationCompat} objects.
     * @return A found {@link WindowInsetsAnimationCompat} object based on {@link #IME_TYPE_MASK} bitmask in the given list of animations.
     */
    private static WindowInsetsAnimationCompat findImeAnimation(List<WindowInsetsAnimationCompat> runningAnimations) {
        for (WindowInsetsAnimationCompat animation : runningAnimations) {
            // This matches any animation whose type mask includes the keyboard, even when it also
            // animates other inset types.
            if ((animation.getTypeMask() & IME_TYPE_MASK) != 0) {
                return animation;
            }
        }
        return null;
    }
}
