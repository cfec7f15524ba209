package com.obvatro.component

/**
 * Returns true only when the horizontal position nPosX is greater than zero.
 */
class DGridScrollXPositive(val nPosX : Int) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return nPosX > 0
    }

}
