package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list whose height is that of its tallest item seen so far, so the cards of a
 * carousel keep one height while it is scrolled.
 */
public final class WrapMaxHeightLinearLayoutManager extends LinearLayoutManager {

    private int maxHeight;

    public WrapMaxHeightLinearLayoutManager(@NonNull Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    /**
     * Forgets the tallest item, before the list shows other items.
     */
    public void reset() {
        maxHeight = 0;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        int tallest = maxHeight;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != null) tallest = Math.max(tallest, getDecoratedMeasuredHeight(child));
        }
        if (tallest > maxHeight) {
            maxHeight = tallest;
            requestLayout();
        }
    }

    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        if (maxHeight > 0) {
            setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), maxHeight + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return maxHeight == 0;
    }
}
