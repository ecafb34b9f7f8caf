package im.crisp.client.internal.zoom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import im.crisp.client.internal.image.DrawableImageLoader;
import im.crisp.client.internal.util.DimensionUtils;

import java.lang.ref.WeakReference;

/**
 * Image view that allows zooming and panning.
 * <p>
 * Zooming is initiated using pinch gesture, which then automatically activates panning. Image
 * can be zoomed only if it does not fit inside the View bounds at its original size.
 * </p>
 */
public final class ZoomableImageView extends AppCompatImageView {

    /**
     * Maximum byte count until which zoom will be allowed.
     */
    private static final long MAX_BITMAP_BYTES = 64000000L;

    /**
     * Code for horizontal bitmap alignment.
     */
    private static final int ALIGN_HORIZONTAL = 0;
    /**
     * Code for vertical bitmap alignment.
     */
    private static final int ALIGN_VERTICAL = 1;

    /**
     * Interface used to communicate internal actions to parent View.
     */
    public interface Listener {

        /**
         * Triggered when view has successfully loaded an image.
         *
         * @param position Position of {@link ZoomableImageView} inside parent View.
         * @param offset Vertical offset in pixels of the bottom edge of the shown image.
         */
        void onOffsetChanged(int position, int offset);

        /**
         * Triggered when pinch gesture starts zooming.
         *
         * @param view Reference to {@link ZoomableImageView} that started the scroll.
         */
        void onZoomStarted(@NonNull ZoomableImageView view);
    }

    private GestureDetector gestureDetector;

    /**
     * Scaling scale gesture detector used to detect pinch gesture.
     */
    private ScaleGestureDetector scaleDetector;

    /**
     * Smallest scale by which image must fit the {@link ZoomableImageView} bounds.
     */
    private float fitScale;
    /**
     * Minimum scale up to which pinch zoom can be performed.
     */
    private float minScale;
    /**
     * Maximum scale up to which pinch zoom can be performed.
     */
    private float maxScale;
    /**
     * Current image scale.
     */
    private float scale;
    /**
     * Current app bitmap horizontal translation.
     */
    private float translateX;
    /**
     * Current app bitmap vertical translation.
     */
    private float translateY;

    /**
     * Onscreen height limit to allow for image rendering.
     */
    private int contentHeight;
    /**
     * Onscreen visible width of current {@link ZoomableImageView} instance.
     */
    private int viewWidth;
    /**
     * Onscreen visible height of current {@link ZoomableImageView} instance.
     */
    private int viewHeight;
    /**
     * Bitmap width.
     */
    private int bitmapWidth;
    /**
     * Bitmap height.
     */
    private int bitmapHeight;

    /**
     * Code representing current bitmap alignment. Meaningful only when {@link #computeFitScale()}
     * found an image that does not fit inside bounds.
     */
    private int alignment;

    /**
     * Flag used to detect if user has zoomed image.
     */
    private boolean zoomed;
    /**
     * Flag used to represent if image was already loaded inside {@link ZoomableImageView}.
     */
    private boolean loaded;
    /**
     * Position of {@link ZoomableImageView} instance inside parent View.
     */
    private int position;

    /**
     * URL from which the image is loaded.
     */
    private String imageUrl;
    /**
     * Reference to image loaded into current View.
     */
    private Bitmap bitmap;

    /**
     * Reference to target callback used to load {@link DrawableImageLoader}.
     */
    private DrawableImageLoader target;
    /**
     * Reference to RequestManager instance to load image.
     */
    private RequestManager requestManager;
    /**
     * Listener to be notified for some internal actions.
     */
    private WeakReference<Listener> listener;

    /**
     * Height in pixels of bottom area excluded from image layout.
     */
    private static int bottomInset;

    /**
     * Basic constructor used to create inflated {@link ZoomableImageView} instances.
     *
     * @param context Current context.
     * @param attrs Attributes injected inside a {@link ZoomableImageView}.
     */
    public ZoomableImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Constructor used to create programmatically {@link ZoomableImageView} instances.
     *
     * @param context Current context.
     */
    public ZoomableImageView(@NonNull Context context) {
        super(context, null);
        initialize(context);
    }

    /**
     * Constructor used to create inflated {@link ZoomableImageView} instances.
     *
     * @param context Current context.
     * @param attrs Attributes injected inside a {@link ZoomableImageView}.
     * @param defStyleAttr Style resource for {@link ZoomableImageView}.
     */
    public ZoomableImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Helper method used to initialize instance variable based on incoming {@link Context}.
     * @param context Current context.
     */
    private void initialize(@NonNull Context context) {
        // The static inset is computed once, from the first context seen, and is then shared by
        // all instances.
        if (bottomInset == 0) {
            // Reserve bottom area excluded from image layout.
            bottomInset = DimensionUtils.dpToPx(context, 98);
        }

        // Get RequestManager from Glide library to load image via URL.
        requestManager = Glide.with(context);

        // Create Target used to load image after manager fetch URL.
        target = new DrawableImageLoader(this);

        // Use Matrix for image manipulation.
        setScaleType(ScaleType.MATRIX);

        // Initialize internal detectors to recognize user gestures.
        setupGestureDetectors(context);
    }

    /**
     * Helper method used to initialize internal-use only gesture detectors.
     *
     * @param context Context used by {@link ZoomableImageView} instance.
     */
    private void setupGestureDetectors(@NonNull Context context) {
        // Attach pinch detector to detect pinch zoom.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // Attach scroll detector to allow image panning.
        gestureDetector = new GestureDetector(context, new ScrollListener());
    }

    /**
     * Set instance of {@link Listener} used to communicate internal updates to parent View.
     *
     * @param listener Reference to {@link Listener} interface.
     */
    public void setListener(@NonNull Listener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Helper method used to compute and reset {@link #fitScale} used to perform initial image
     * layout inside {@link ZoomableImageView} bounds.
     */
    private void computeFitScale() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // Exclude bottom area from extra vertical constraint.
        contentHeight = viewHeight - bottomInset;

        bitmapWidth = (bitmap).getWidth();
        bitmapHeight = (bitmap).getHeight();

        // Use minimum scale to make image fit inside screen. Do nothing if image is smaller.
        fitScale = Math.min(((float) viewWidth) / bitmapWidth, ((float) contentHeight) / bitmapHeight);
        if (fitScale < 1.0f) {
            float minScaleW = ((float) viewWidth) / bitmapWidth;
            float minScaleH = ((float) viewHeight) / bitmapHeight;

            // Save alignment code.
            minScale = Math.min(minScaleW, minScaleH);
            // Exact float comparison works because minScale is one of the two values. A tie
            // resolves to horizontal.
            alignment = minScale == minScaleW ? ALIGN_HORIZONTAL : ALIGN_VERTICAL;

            // Use maximum scale to allow image to overflow up to bitmap size.
            maxScale = 1.0f;
        }
    }

    /**
     * Notifies the listener about the bottom edge of the image shown at fit scale.
     */
    private void notifyPositionChanged() {
        // Requires setListener to have been called first, because the reference is read without a
        // null check.
        Listener listener = this.listener.get();
        if (listener != null) {
            float scaledHeight = bitmapHeight * fitScale;
            // This is the bottom edge of the image centered in contentHeight. For example, (1626 -
            // 1000) / 2 + 1000 = 1313.
            int offset = (int) ((contentHeight - scaledHeight) / 2 + scaledHeight);
            listener.onOffsetChanged(position, offset);
        }
    }

    /**
     * Enables gesture handling only when the image does not fit inside bounds.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateTouchListener() {
        // Gestures are attached only when the image exceeds its bounds. Otherwise the touch
        // listener is removed and touches get default handling.
        if (fitScale < 1.0f) {
            setOnTouchListener((v, event) -> handleTouch(v, event));
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Clears current object state to prepare it for reuse.
     */
    public void reset() {
        // Clearing the target drops any pending request, so a reused view does not receive an
        // older image. Resetting loaded and requesting a layout makes onMeasure issue a new load.
        requestManager.clear(target);
        target.reload();
        loaded = false;
        requestLayout();
    }

    /**
     * Set current instance position inside parent View.
     *
     * @param position Position inside parent View.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Update {@link ZoomableImageView} bitmap.
     *
     * @param bitmap Bitmap to be shown on {@link ZoomableImageView}.
     */
    public void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        loaded = true;

        // Reset scale to default and reset internal state.
        computeFitScale();

        applyFitScale();
        notifyPositionChanged();
    }

    /**
     * Shows given drawable without zoom support and marks the image as loaded.
     *
     * @param drawable Drawable to be shown on {@link ZoomableImageView}.
     */
    public void setDrawable(Drawable drawable) {
        // Drops the bitmap and gestures of an earlier image, so a pinch cannot bring it back.
        bitmap = null;
        setOnTouchListener(null);
        setImageDrawable(drawable);
        loaded = true;
    }

    /**
     * Sets URL of the image to be loaded and resets current state.
     *
     * @param imageUrl URL of the image.
     */
    public void setImageURL(String imageUrl) {
        this.imageUrl = imageUrl;
        reset();
    }

    public void applyFitScale() {
        // Resets the zoom session, so the next pinch calls startZoom again.
        zoomed = false;
        updateTouchListener();

        // Restore original scale.
        scale = fitScale;

        // Create a Matrix and apply a scale to it.
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The bitmap is resampled to the target scale and the view matrix below only translates.
        // translateX and translateY are therefore the top-left corner of the already scaled
        // bitmap. When fitScale exceeds 1, this enlarges a small image to fit.
        Bitmap scaledImg = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        setImageBitmap(scaledImg);

        // Re-center image horizontally and vertically from initial layout.
        translateX = (float) (viewWidth - bitmapWidth * scale) / 2;
        translateY = (float) (contentHeight - bitmapHeight * scale) / 2;

        // Build a new matrix and update translation.
        Matrix translateMatrix = new Matrix();
        translateMatrix.setTranslate(translateX, translateY);
        setImageMatrix(translateMatrix);
        loaded = true;
    }

    /**
     * Starts loading the image once the view is measured, if it is not loaded yet.
     *
     * @param widthMeasureSpec Width is be measured.
     * @param heightMeasureSpec Height is be measured.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Loading starts from measurement so the view size is known when the bitmap arrives. The
        // loaded flag stops repeat requests once an image is shown.
        if (imageUrl != null && !loaded) {
           RequestBuilder<Drawable> requestBuilder = requestManager
                    .load(imageUrl);
            requestBuilder.into(target);
        }
    }

    /**
     * Helper method called by {@link ScaleListener} to perform image scaling based on focus point
     * of pinch gesture.
     *
     * @param scale New scale to apply to current image.
     * @param focusX Horizontal focus of pinch gesture.
     * @param focusY Vertical focus of pinch gesture.
     */
    private void zoomTo(float scale, float focusX, float focusY) {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // Every scale step allocates a full scaled copy. A step over the limit is dropped entirely,
        // before the copy is made, and leaves scale and translation unchanged, so zooming stops at
        // the last accepted size. At 4 bytes per pixel, 4000 x 4000 is already 64,000,000 bytes
        // and is rejected.
        if (bitmap.getByteCount() * scale * scale < MAX_BITMAP_BYTES) {
            Bitmap scaledImg = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            setImageBitmap(scaledImg);

            // Alter translation to focus on selected point instead of center or top-left corner.
            int deltaX = (int) (focusX - translateX);
            int deltaY = (int) (focusY - translateY);
            // Keeps the image point under the pinch focus fixed on screen. For example, with
            // translateX 0, focus 300 and scale going from 0.5 to 1.0, deltaX is 300 and the shift
            // is 600 - 300 = 300. The new translateX is -300, so the touched pixel stays at x =
            // 300.
            float postScaleDeltaX = (int) (((float) deltaX / this.scale) * scale) - deltaX;
            float postScaleDeltaY = (int) (((float) deltaY / this.scale) * scale) - deltaY;
            float newTranslateX = translateX - postScaleDeltaX;
            float newTranslateY = translateY - postScaleDeltaY;
            int zoomedWidth = (int) (bitmapWidth * scale);
            int zoomedHeight = (int) (bitmapHeight * scale);

            // Clamp translation along the aligned axis.
            switch (alignment) {
                case ALIGN_HORIZONTAL: {
                    // Only horizontal boundaries are implied.
                    between: {
                        int minimum = viewWidth - zoomedWidth;
                        int maximum = 0;
                        if (newTranslateX < minimum) {
                            // Image is too at the left-most edge.
                            newTranslateX = minimum;
                            break between;
                        }
                        if (newTranslateX > maximum) {
                            // Image is too at the right-most edge.
                            newTranslateX = maximum;
                            break between;
                        }
                    }
                } break;

                case ALIGN_VERTICAL: {
                    // Only vertical boundaries are implied.
                    between: {
                        int minimum = viewHeight - zoomedHeight;
                        int maximum = 0;
                        if (newTranslateY < minimum) {
                            // Image is too at the top edge.
                            newTranslateY = minimum;
                            break between;
                        }
                        if (newTranslateY > maximum) {
                            // Image is too at the bottom edge.
                            newTranslateY = maximum;
                            break between;
                        }
                    }
                } break;
            }

            // Apply the new translation.
            Matrix translateMatrix = new Matrix();
            translateMatrix.setTranslate(newTranslateX, newTranslateY);
            setImageMatrix(translateMatrix);

            this.scale = scale;
            translateX = newTranslateX;
            translateY = newTranslateY;
        }
    }

    /**
     * Helper method called by {@link ScrollListener} instance to perform bitmap panning.
     *
     * @param deltaX Horizontal distance to be scrolled.
     * @param deltaY Vertical distance to be scrolled.
     */
    private void scrollBy(float deltaX, float deltaY) {
        // Compute the new translation.
        float newTranslateX = translateX - deltaX;
        float newTranslateY = translateY - deltaY;

        // Find scroll boundaries to clamp scroll.
        int scaledWidth = (int) (bitmapWidth * scale);
        int scaledHeight = (int) (bitmapHeight * scale);
        // Larger than the view, translation is kept within [view - scaled, 0] so no empty edge
        // shows. Smaller than the view, it stays within [0, view - scaled] so the image never
        // leaves the view. For example, 1500 px scaled in a 1080 px view limits translateX to
        // -420..0. The full viewHeight is used, so panning can reach the bottom inset.
        if (scaledWidth >= viewWidth) {
            if (newTranslateX >= 0) {
                // Image is too at the left-most edge.
                newTranslateX = 0;
            } else if (newTranslateX < viewWidth - scaledWidth) {
                // Image is too at the right-most edge.
                newTranslateX = viewWidth - scaledWidth;
            }
        } else {
            if (newTranslateX <= 0) {
                // Image is too at the left-most edge.
                newTranslateX = 0;
            } else if (newTranslateX > viewWidth - scaledWidth) {
                // Image is too at the right-most edge.
                newTranslateX = viewWidth - scaledWidth;
            }
        }
        if (scaledHeight >= viewHeight) {
            if (newTranslateY >= 0) {
                // Image is too at the top edge.
                newTranslateY = 0;
            } else if (newTranslateY < viewHeight - scaledHeight) {
                // Image is too at the bottom edge.
                newTranslateY = viewHeight - scaledHeight;
            }
        } else {
            if (newTranslateY <= 0) {
                // Image is too at the top edge.
                newTranslateY = 0;
            } else if (newTranslateY > viewHeight - scaledHeight) {
                // Image is too at the bottom edge.
                newTranslateY = viewHeight - scaledHeight;
            }
        }

        // Build a scroll matrix and apply it.
        Matrix matrix = new Matrix();
        matrix.setTranslate(newTranslateX, newTranslateY);
        setImageMatrix(matrix);
        translateX = newTranslateX;
        translateY = newTranslateY;
    }

    /**
     * Helper method called by current view to handle user gestures. Pinch gestures are always
     * passed to {@link ScaleListener}, scroll gestures only once the image is zoomed.
     *
     * @param v Touched view.
     * @param event Motion event detected.
     *
     * @return {@code true} if current gesture was handled, {@code false} otherwise.
     */
    private boolean handleTouch(@NonNull View v, MotionEvent event) {
        boolean scaleHandled = scaleDetector.onTouchEvent(event);
        // Scroll events reach the gesture detector only after a pinch has started zooming. Before
        // that, single-finger drags are not used for panning.
        boolean scrollHandled = zoomed && gestureDetector.onTouchEvent(event);
        return scaleHandled | scrollHandled;
    }

    /**
     * Helper method called when pinch gesture starts.
     */
    private void startZoom() {
        // Set before notifying, so onZoomStarted fires once per zoom session.
        zoomed = true;
        updateTouchListener();

        // Notify parent if pinch gesture starts.
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onZoomStarted(this);
        }
    }

    /**
     * Listener used to detect pinch gestures.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            // Trigger special action when scale starts.
            if (!zoomed) {
                startZoom();
            }

            // Apply scale gesture.
            float newScale = scale * detector.getScaleFactor();
            // Stretch image up to minimum scale of fit inside bounds.
            newScale = Math.max(minScale, Math.min(newScale, maxScale));
            zoomTo(newScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Listener used to detect scroll gestures for panning.
     */
    public class ScrollListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Helper method called when user scroll is detected.
         *
         * @param e1 Initial event fired when scroll was first detected.
         * @param e2 Second condition event fired when user is nearing scroll end.
         * @param distanceX Current horizontal distance to be panned.
         * @param distanceY Current vertical distance to be panned.
         *
         * @return {@code true} if currently detected gesture was consumed,
         * {@code false otherwise}.
         */
        @Override
        public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
            scrollBy(distanceX, distanceY);
            return true;
        }
    }
}
