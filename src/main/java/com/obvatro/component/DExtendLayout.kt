package com.obvatro.component

import android.content.Context
import android.util.AttributeSet

/**
 * The root of the tablet's extended screen (MainActivity.extendFrame), beside the main frame:
 * a column div to which the engine adds the extended page's components.
 */
open class DExtendLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DDiv(context, attrs, defStyleAttr) {
    init {
        initDDiv()
    }
}
