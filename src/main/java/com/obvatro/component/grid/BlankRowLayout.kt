/*
 * A white grid row that holds no data, so clearing it does nothing.
 */
package com.obvatro.component.grid

import android.content.Context
import android.graphics.Color

import com.obvatro.component.DGrid

class BlankRowLayout(context: Context) : DGrid.BaseRowLayout(context) {
    init {
        setBackgroundColor(Color.WHITE)
    }
    
    override fun clearData() {
    }
}
