/*
 * A stateless function object that always returns the constant 0.1f.
 */
package com.obvatro.component

object DGridSwipeThreshold :Function0<Float> {
    override fun invoke(): Float = 0.1f
}
