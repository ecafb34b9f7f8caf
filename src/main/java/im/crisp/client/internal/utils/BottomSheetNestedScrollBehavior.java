/*
 * A bottom sheet behavior that lets any nested-scrolling view inside the sheet drive the drag, not
 * only the one view the base class tracks. Each layout pass rebuilds a list of weak references to
 * the visible views that have nested scrolling enabled. Each intercepted touch that lands inside
 * one of them writes that reference into the base class's private nestedScrollingChildRef field by
 * reflection, and then the base class handles the event.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.external.Crisp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class BottomSheetNestedScrollBehavior extends BottomSheetBehavior<View> {
    private ArrayList<WeakReference<View>> nestedScrollViews = new ArrayList<>();

    public BottomSheetNestedScrollBehavior() { }
    public BottomSheetNestedScrollBehavior(Context context, AttributeSet attrs) { super(context, attrs); }

    private void collectNestedScrollViews(View v) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (ViewCompat.isNestedScrollingEnabled(v)) {
            nestedScrollViews.add(new WeakReference<>(v));
        }
        if (v instanceof ViewGroup) {
            var vg = (ViewGroup) v;
            for (var i = 0; i < vg.getChildCount(); i++) {
                collectNestedScrollViews(vg.getChildAt(i));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull MotionEvent event) {
        for (var nestedViewRef : nestedScrollViews) {
            var nestedView = nestedViewRef != null ? nestedViewRef.get() : null;
            // The loop does not stop at a match; because views are collected parent first, the
            // innermost touched view is written last and wins.
            if (nestedView != null && parent.isPointInChildBounds(nestedView, Math.round(event.getX()), Math.round(event.getY()))) {
                // Make the touched view the sheet's nested scrolling child
                try {
                    var field = BottomSheetBehavior.class.getDeclaredField("nestedScrollingChildRef");
                    field.setAccessible(true);
                    field.set(this, nestedViewRef);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // A failed lookup is only logged, and the base class handles the touch with
                    // the child it already held.
                    Crisp.logError("Crisp", e);
                }
            }
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        super.onLayoutChild(parent, child, layoutDirection);
        // Cleared first so that views from earlier layouts don't pile up.
        nestedScrollViews.clear();
        collectNestedScrollViews(child);
        return true;
    }
}
