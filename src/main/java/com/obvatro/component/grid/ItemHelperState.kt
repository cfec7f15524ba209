/*
 * Item helper states: idle, a drag between two positions, or clamped left or right at one
 * position.
 */
package com.obvatro.component.grid

sealed class ItemHelperState {
    object None : ItemHelperState()
    data class Drag(val from: Int, val to: Int) : ItemHelperState()
    data class LeftClamped(val position: Int) : ItemHelperState()
    data class RightClamped(val position: Int) : ItemHelperState()
}
