package com.obvatro.component;

import android.animation.Animator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DSlideButton$animateThumbTo$$inlined$doOnEnd$1 implements Animator.AnimatorListener {
    public final Function0<Unit> $onEnd$inlined;

    public DSlideButton$animateThumbTo$$inlined$doOnEnd$1(Function0<Unit> onEnd) {
        this.$onEnd$inlined = onEnd;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so onEnd runs for cancelled animations
        // too; the other callbacks do nothing.
        $onEnd$inlined.invoke();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
