/*
 * Forwards flicking events from the tab scroll view to the core as "onFlicking", but only while
 * useFlickingEvent is on.
 */
package com.obvatro.component

import com.obvatro.common.Util
import com.obvatro.component.tab.DTabScrollView

internal class DTabbarFlickingListener(private val tabbar: DTabbar) : DTabScrollView.OnFlickingEvent {
    override fun onFlicking(param: String) {
        if (tabbar.attrs().useFlickingEvent) {
            Util.callCoreMethod(tabbar.attrs().viewIdD, tabbar.attrs().componentIdD, "onFlicking", param, tabbar.attrs().tagId)
        }
    }
}
