/*
 * Animates a view's appearance or disappearance by running a Material fade and a horizontal scale
 * together. Each call asks both providers for an animator and skips any that return null. It then
 * sets the transition's duration and interpolator from theme motion attributes, falling back to
 * 400 ms and linear. Appearing uses a medium duration with decelerate easing, and disappearing a
 * short duration with accelerate easing. The animators are wrapped in one AnimatorSet that plays
 * them at once.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

import com.google.android.material.transition.FadeProvider;
import com.google.android.material.transition.VisibilityAnimatorProvider;
import com.google.android.material.R;
import com.google.android.material.motion.MotionUtils;

import java.util.ArrayList;
import java.util.List;


public final class FadeScaleTransition extends Visibility {
    private final FadeProvider fadeProvider = new FadeProvider();
    private final ScaleAnimatorProvider scaleProvider = new ScaleAnimatorProvider();
    public FadeScaleTransition() {
        // The incoming fade reaches full opacity at 30 percent of the appear progress.
        fadeProvider.setIncomingEndThreshold(0.30F);
    }
    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return createAnimator(sceneRoot, view, true);
    }
    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return createAnimator(sceneRoot, view, false);
    }
    private Animator createAnimator(ViewGroup sceneRoot, View view, boolean isAppearing) {
        var animators = new ArrayList<Animator>();
        addProviderAnimators(animators, fadeProvider, sceneRoot, view, isAppearing);
        addProviderAnimators(animators, scaleProvider, sceneRoot, view, isAppearing);
        // Timing is set on the transition itself, so each appear or disappear call overwrites the
        // values left by the previous call.
        applyThemeTiming(sceneRoot.getContext(), isAppearing);
        var animatorSet = new AnimatorSet();
        playAllTogether(animatorSet, animators);
        return animatorSet;
    }
    private void applyThemeTiming(Context context, boolean isAppearing) {
        setDuration(MotionUtils.resolveThemeDuration(context, getDurationAttr(isAppearing), 400));
        setInterpolator(MotionUtils.resolveThemeInterpolator(context, getEasingAttr(isAppearing), new LinearInterpolator()));
    }
    private static void addProviderAnimators(List<Animator> animators,
                                             VisibilityAnimatorProvider provider, ViewGroup sceneRoot, View view, boolean isAppearing) {
        Animator animator = isAppearing
                ? provider.createAppear(sceneRoot, view)
                : provider.createDisappear(sceneRoot, view);
        if (animator != null) {
            animators.add(animator);
        }
    }
    private static void playAllTogether(AnimatorSet animatorSet, List<Animator> animators) {
        // Finds the latest end time among the animators: a fade of 0 + 300 ms and a scale of 50 +
        // 400 ms give 450. A 0-to-0 ValueAnimator of that length goes first in the set and spans
        // it.
        long maxAnimatorsDuration = 0;
        for (int i = 0, size = animators.size(); i < size; i++) {
            Animator animator = animators.get(i);
            maxAnimatorsDuration = Math.max(maxAnimatorsDuration, animator.getStartDelay() + animator.getDuration());
        }
        Animator propertyValuesAnimator = ValueAnimator.ofInt(0, 0);
        propertyValuesAnimator.setDuration(maxAnimatorsDuration);
        animators.add(0, propertyValuesAnimator);
        animatorSet.playTogether(animators);
    }
    private int getDurationAttr(boolean isAppearing) {
        return isAppearing ? R.attr.motionDurationMedium4 : R.attr.motionDurationShort3;
    }
    private int getEasingAttr(boolean isAppearing) {
        return isAppearing
                ? R.attr.motionEasingEmphasizedDecelerateInterpolator
                : R.attr.motionEasingEmphasizedAccelerateInterpolator;
    }
}
