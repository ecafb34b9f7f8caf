/*
 * Blocks user swiping when the view is disabled, by refusing to intercept or handle touches;
 * enabled, it behaves as a normal ViewPager.
 */
package im.crisp.client.internal.z;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * Custom ViewPager with a disable state to cancel any interaction (swipe, ...) with the view.
 */
public class ToggleableViewPager extends ViewPager {
    public ToggleableViewPager(@NonNull Context context) {
        super(context);
    }

    public ToggleableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, the parent is never called and false is returned, so touches stay with
        // the child pages and no page drag starts.
        return this.isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Disabled, the pager consumes no touch stream, so it cannot begin or continue a swipe.
        return this.isEnabled() && super.onTouchEvent(ev);
    }
}
