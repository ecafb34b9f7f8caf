/*
 * Shows the typing indicator: three dots in a themed card that bounce up and back in a staggered
 * wave. The constructor fills the two static pixel sizes on first use, finds the dots, colors them
 * and builds one looping animator per dot. The animators only run between startAnimations and
 * stopAnimations, which the owner must call. Margins and avatar handling are fixed here no matter
 * what the caller passes.
 */
package im.crisp.client.internal.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.z.ThemeHelper;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.DimensionUtils;

final class TypingViewHolder extends MessageViewHolder {

    /** Vertical travel for each dot when animating */
    private static int dotTravel = 0;
    /** Top margin applied to this item */
    private static int dotTopMargin = 0;
    /** First dot */
    @NonNull
    private final View dot1;
    /** First dot's bounce animator */
    private ObjectAnimator dot1Animator;
    /** Second dot */
    @NonNull
    private final View dot2;
    /** Second dot's bounce animator */
    private ObjectAnimator dot2Animator;
    /** Third dot */
    @NonNull
    private final View dot3;
    /** Third dot's bounce animator */
    private ObjectAnimator dot3Animator;

    public TypingViewHolder(@NonNull final View itemView) {
        super(itemView);

        // The static sizes are shared by every instance and are computed once, from the first
        // holder's context; both dp values are negative, so the dots travel upward and the top
        // margin pulls the row up toward the item above.
        if (dotTravel == 0 || dotTopMargin == 0) {
            final Context context = itemView.getContext();
            dotTravel = DimensionUtils.dpToPx(context, -5);
            dotTopMargin = DimensionUtils.dpToPx(context, -11);
        }

        dot1 = itemView.findViewById(R.id.crisp_sdk_compose_dot_1);
        dot2 = itemView.findViewById(R.id.crisp_sdk_compose_dot_2);
        dot3 = itemView.findViewById(R.id.crisp_sdk_compose_dot_3);

        bindStatusTexts(itemView.getContext());

        createAnimators();
    }

    private void createAnimators() {
        // Animation for all dots
        final Keyframe keyframe0 = Keyframe.ofFloat(0.0f, 0.0f);
        // Over 1500 ms each dot rests until 255 ms (0.17), peaks at 630 ms (0.42), is back by 1005
        // ms (0.67) and rests until the cycle ends.
        final Keyframe keyframe1 = Keyframe.ofFloat(0.17f, 0.0f);
        final Keyframe keyframe2 = Keyframe.ofFloat(0.42f, dotTravel);
        final Keyframe keyframe3 = Keyframe.ofFloat(0.67f, 0.0f);
        final Keyframe keyframe4 = Keyframe.ofFloat(1.00f, 0.0f);
        // One values holder is shared by all three animators, so every dot follows the same curve.
        final PropertyValuesHolder holderDots = PropertyValuesHolder
            .ofKeyframe(
                "translationY",
                keyframe0,
                keyframe1,
                keyframe2,
                keyframe3,
                keyframe4
            );

        // Construct animators
        // First dot
        dot1Animator = ObjectAnimator.ofPropertyValuesHolder(dot1, holderDots);
        dot1Animator.setDuration(1500);
        // The animation loops until stopAnimations ends it.
        dot1Animator.setRepeatCount(ValueAnimator.INFINITE);
        // Second dot
        dot2Animator = ObjectAnimator.ofPropertyValuesHolder(dot2, holderDots);
        dot2Animator.setDuration(1500);
        // The 250 ms and 500 ms start delays apply only before the first cycle, so the dots stay
        // that far apart on every later repeat and form a wave.
        dot2Animator.setStartDelay(250);
        dot2Animator.setRepeatCount(ValueAnimator.INFINITE);
        // Last dot
        dot3Animator = ObjectAnimator.ofPropertyValuesHolder(dot3, holderDots);
        dot3Animator.setDuration(1500);
        dot3Animator.setStartDelay(500);
        dot3Animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    //region Overrides for status texts
    @Override
    public void bindStatusTexts(@NonNull final Context context) {
        super.bindStatusTexts(context);

        final ThemeHelper.ThemeColor themeColor = ThemeHelper.ThemeColor.getThemeColor();
        final int backgroundColor = themeColor.getRegular(context);
        final int foregroundColor = themeColor.getReverse(context);
        final ColorStateList tintColor = ColorUtils.toColorStateList(foregroundColor);

        ((CardView)contentLayout).setCardBackgroundColor(backgroundColor);
        dot1.setBackgroundTintList(tintColor);
        dot2.setBackgroundTintList(tintColor);
        dot3.setBackgroundTintList(tintColor);
    }
    //endregion

    @Override
    public void applyMargins(
        final boolean last,
        final boolean lastOfDay
    ) {
        final RecyclerView.LayoutParams layout = (RecyclerView.LayoutParams)itemView.getLayoutParams();
        // The last and lastOfDay flags are ignored; the indicator always gets the fixed top margin
        // and the end-of-day bottom margin.
        layout.topMargin = dotTopMargin;
        final int marginBottom = itemView.getResources()
            .getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
        layout.bottomMargin = marginBottom;
        itemView.setLayoutParams(layout);
        itemView.invalidate();
    }

    /** Start running animators for any dot */
    public void startAnimations() {
        dot1Animator.start();
        dot2Animator.start();
        dot3Animator.start();
    }

    /** Stop all running animators for any dot */
    public void stopAnimations() {
        // end() jumps each animator to its final keyframe, which is 0, so the dots come to rest on
        // the baseline rather than mid-bounce.
        dot1Animator.end();
        dot2Animator.end();
        dot3Animator.end();
    }

    /**
     * The argument is ignored: the avatar keeps its space so the bubble lines up with operator
     * messages, and the operator name row is removed entirely.
     */
    @Override
    public void setAvatarVisible(final boolean isVisible) {
        // Avatar is hidden but keeps its space, operator layout is removed
        avatar.setVisibility(View.INVISIBLE);
        operatorLayout.setVisibility(View.GONE);
    }
}
