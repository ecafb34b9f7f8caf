package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.util.DimensionUtils;

/**
 * Item decoration used to make RecyclerView items overlap by a fixed amount.
 */
public final class OverlapItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Overlap in DP between items.
     */
    private final int spacing;

    public OverlapItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Context context = view.getContext();
        int position = parent.getChildLayoutPosition(view);

        // First item shouldn't overlap the previous one.
        int gap = 0;
        // Position 0 keeps a zero offset, so the row starts flush with the parent.
        if (position != 0) {
            // A negative offset pulls the item back over its predecessor, which is what makes
            // items overlap. For example, 8 dp at density 2 gives -16 px, so every item after the
            // first starts 16 px inside the previous one.
            gap = -DimensionUtils.dpToPx(context, spacing);
        }

        // Apply offset on the starting side, which is the right side in RTL layouts.
        if (DimensionUtils.isRtl(context)) {
            outRect.right = gap;
        } else {
            outRect.left = gap;
        }
    }
}
