/*
 * Bridges Animator callbacks to one Kotlin function. The stored callback runs when the animation
 * ends, and start, repeat and cancel are ignored.
 */
package com.obvatro.component;

import android.animation.Animator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DSlideButtonAnimationEndListener implements Animator.AnimatorListener {
    public final Function0<Unit> onEnd;

    public DSlideButtonAnimationEndListener(Function0<Unit> onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so the callback runs then too.
        onEnd.invoke();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
