// Stands in for florent37's ViewAnimator, which is not served here: a builder that chains effects on views and
// plays them together with android.animation (ObjectAnimators in an AnimatorSet on scale, alpha, translation),
// calling onStart/onStop from the set's start and end.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, where animate returns an AnimationBuilder whose start gives back the
 * ViewAnimator, this stub uses one class for both. Each effect call adds its animators to a single
 * list, so all chained effects run at the same time and share one duration and one repeat count.
 */
public class ViewAnimator {
    private final View[] views;
    private final List<Animator> animators = new ArrayList<>();
    private long duration = 3000;
    private int repeatCount;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;

    private ViewAnimator(View[] views) {
        this.views = views;
    }

    public static ViewAnimator animate(View... views) {
        return new ViewAnimator(views);
    }

    private ViewAnimator property(String name, float... values) {
        for (View v : views) animators.add(ObjectAnimator.ofFloat(v, name, values));
        return this;
    }

    public ViewAnimator zoomIn() {
        return property("scaleX", 0.45f, 1).property("scaleY", 0.45f, 1).property("alpha", 0, 1);
    }

    public ViewAnimator fall() {
        for (View v : views) animators.add(ObjectAnimator.ofFloat(v, "translationY", -v.getBottom(), 0));
        return property("alpha", 0, 1);
    }

    public ViewAnimator bounceIn() {
        return property("alpha", 0, 1, 1, 1)
                .property("scaleX", 0.3f, 1.05f, 0.9f, 1)
                .property("scaleY", 0.3f, 1.05f, 0.9f, 1);
    }

    public ViewAnimator bounceOut() {
        return property("alpha", 1, 1, 0)
                .property("scaleX", 1, 0.9f, 1.05f, 0.3f)
                .property("scaleY", 1, 0.9f, 1.05f, 0.3f);
    }

    public ViewAnimator fadeIn() {
        return property("alpha", 0, 1);
    }

    public ViewAnimator fadeOut() {
        return property("alpha", 1, 0);
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator repeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public ViewAnimator onStart(AnimationListener.Start listener) {
        startListener = listener;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop listener) {
        stopListener = listener;
        return this;
    }

    public ViewAnimator start() {
        for (Animator a : animators) ((ValueAnimator) a).setRepeatCount(repeatCount);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) startListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) stopListener.onStop();
            }
        });
        set.start();
        return this;
    }
}
