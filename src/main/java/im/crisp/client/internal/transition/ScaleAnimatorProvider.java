/*
 * Scales a view horizontally from zero up to its current X scale on appear, and back down to zero
 * on disappear. The pivot is the view's left edge for right-to-left layouts and its right edge
 * otherwise. The starting scale is saved and restored when the animation ends.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.transition.VisibilityAnimatorProvider;

import im.crisp.client.internal.util.DimensionUtils;

final class ScaleAnimatorProvider implements VisibilityAnimatorProvider {
    public ScaleAnimatorProvider() {}
    @Nullable
    @Override
    public Animator createAppear(ViewGroup sceneRoot, View view) {
        return createScaleAnimator(view, 0.0F, 1.0F);
    }
    @Nullable
    @Override
    public Animator createDisappear(ViewGroup sceneRoot, View view) {
        return createScaleAnimator(view, 1.0F, 0.0F);
    }
    private static Animator createScaleAnimator(View view, float start, float end) {
        view.setPivotX(DimensionUtils.isRtl(view.getContext())
                ? 0.0F
                : (float) view.getWidth());
        // With scaleX 0.8, appearing runs 0 to 0.8 and disappearing runs 0.8 to 0. The listener
        // then puts 0.8 back, so a disappeared view is not left at zero scale.
        float scale = view.getScaleX();
        var scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale * start, scale * end));
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                view.setScaleX(scale);
            }
        });
        return scaleAnimator;
    }
}
