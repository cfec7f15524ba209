/*
 * Clears the cell's line animation when the animation ends; a null cell makes the !! throw at that
 * point.
 */
package com.dalleria.mtranskey.pattern

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class LineEndAnimationListener(private val cell: PatternView.Cell?) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        cell!!.setLineAnimation(null)
    }
}
