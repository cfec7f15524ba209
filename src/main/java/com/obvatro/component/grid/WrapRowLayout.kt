/*
 * Wraps a row in a container holding a hidden constraint-layout background of the same width and
 * height, with the row drawn on top. Both children are tagged for later lookup, and clearing data
 * is passed on to the row.
 */
package com.obvatro.component.grid

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.obvatro.component.DGrid

@SuppressLint("ViewConstructor")
class WrapRowLayout(val item: NormalRowLayout) : DGrid.BaseRowLayout(item.context) {
    init {

        layoutParams = FrameLayout.LayoutParams(item.layoutParams)
        ConstraintLayout(context).also {
            it.tag = "bg"
            it.layoutParams = ViewGroup.LayoutParams(
                item.layoutParams.width,
                item.layoutParams.height
            )
            it.visibility = View.GONE
            it.id = generateViewId()
        }.let {
            item.tag = "item"
            // The background is added before the item so the item is drawn above it.
            addView(it)
            addView(item)
        }
    }

    override fun clearData() {
        // Finds the row by its tag and does nothing if it is absent.
        findViewWithTag<DGrid.BaseRowLayout?>("item")?.clearData()
    }
}
