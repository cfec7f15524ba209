/*
 * Adapts a Runnable into an animator listener that runs it at each animation end, leaving the
 * other callbacks as no-ops.
 */
package com.dalleria.mtranskey.pattern

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class RadiusAnimationListener(private val onEnd: Runnable) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        onEnd.run()
    }
}
