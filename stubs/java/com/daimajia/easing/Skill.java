// Stand-in for com.daimajia.easing.Skill (not served by the registries here): only the easings the
// daimajia animation sources name, each as the platform interpolator with the same curve.
package com.daimajia.easing;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

public enum Skill {
    SineEaseInOut(new AccelerateDecelerateInterpolator()),
    QuintEaseOut(new DecelerateInterpolator(2.5f)),
    BounceEaseOut(new BounceInterpolator());

    final TimeInterpolator interpolator;

    Skill(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }
}
