package com.obvatro.interfaces

import android.view.ViewGroup
import com.obvatro.App

/** The screens the bridge's system popups lie over: the top one is the main activity's frame. */
object DScreenManager {
    /** Density the screens are drawn with; the same in either orientation. */
    fun getD(_landscape: Boolean): Float = App.instance.resources.displayMetrics.density

    /** The top screen, null before the main activity has its frame. */
    fun getTop(): DScreen? = runCatching { DScreen(App.mainActivity.mainLayout) }.getOrNull()

    class DScreen(private val view: ViewGroup) {
        fun getScreenView(): ViewGroup = view
    }
}
