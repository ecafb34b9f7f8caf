package im.crisp.client.internal.y;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.util.DimensionUtils;

/**
 * Add spacing decoration to a {@link RecyclerView}.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;

    private final int spacing;

    /**
     * Initialize a Spacing Item Decoration.
     * @param context Context of the RecyclerView
     * @param orientation A RecyclerView.HORIZONTAL or RecyclerView.VERTICAL orientation
     * @param spacing A spacing in dp before the first item and after the last item
     */
    public SpacingItemDecoration(Context context, int orientation, @IntRange(from = 0) int spacing) {
        this.orientation = orientation;
        // The dp value is converted to pixels once, here, so getItemOffsets only reads the stored
        // pixel amount.
        this.spacing = DimensionUtils.dpToPx(context, spacing);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The layout position is used so spacing follows where the view sits now, which can differ
        // from its adapter position during pending changes.
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        final boolean isFirst = position == 0;
        // When there is only one item, it counts as both first and last and gets spacing on both
        // ends.
        final boolean isLast = position == itemCount - 1;
        final boolean isRtl = DimensionUtils.isRtl(view.getContext());

        // Every side is assigned on each call, because RecyclerView reuses outRect and stale
        // values would leak into other views.
        if (orientation == RecyclerView.VERTICAL) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = isFirst ? spacing : 0;
            outRect.bottom = isLast ? spacing : 0;
        } else {
            outRect.top = 0;
            outRect.bottom = 0;
            // In a right-to-left layout a horizontal list starts on the right, so the first item's
            // spacing goes on its right edge.
            if (isRtl) {
                outRect.right = isFirst ? spacing : 0;
                outRect.left = isLast ? spacing : 0;
            } else {
                outRect.left = isFirst ? spacing : 0;
                outRect.right = isLast ? spacing : 0;
            }
        }
    }
}
