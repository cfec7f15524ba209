/*
 * Passes row view clicks to the grid. When the layout's click delay is positive, a shared flag
 * blocks repeat clicks until a posted task clears it.
 */
package com.obvatro.component

import android.view.View

import com.obvatro.component.grid.NormalRowLayout

import kotlin.jvm.internal.Ref

class DGridRowClickHandler(
    val layout: NormalRowLayout,
    val bButtonClicked: Ref.BooleanRef,
    val grid: DGrid
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        val clickDelayTime = layout.gridAttribute.clickDelayTime
        if (clickDelayTime > 0) {
            if (!bButtonClicked.element) {
                bButtonClicked.element = true
                grid.handleButtonClicked(view)
                // The flag is cleared only after clickDelayTime milliseconds, so clicks in that
                // window are ignored.
                layout.postDelayed({ bButtonClicked.element = false }, clickDelayTime)
            }
        } else {
            grid.handleButtonClicked(view)
        }
    }
}
