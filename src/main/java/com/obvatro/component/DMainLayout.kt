package com.obvatro.component

import android.content.Context
import android.util.AttributeSet

/**
 * The root of the main page's component tree (MainActivity.mainFrame): a column div, inflated
 * from the activity layout, to which the engine's top-level components are added.
 */
open class DMainLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DDiv(context, attrs, defStyleAttr) {
    init {
        initDDiv()
    }
}
