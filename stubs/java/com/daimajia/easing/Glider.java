// Stand-in for com.daimajia.easing.Glider (not served by the registries here): only glide, which
// gives the animator the skill's easing curve; the duration is the one its AnimatorSet sets.
package com.daimajia.easing;

import android.animation.ValueAnimator;

public class Glider {
    public static ValueAnimator glide(Skill skill, float duration, ValueAnimator animator) {
        animator.setInterpolator(skill.interpolator);
        return animator;
    }
}
