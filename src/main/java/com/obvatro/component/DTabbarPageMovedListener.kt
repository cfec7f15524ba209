/*
 * Keeps the tab bar in step with its content after a page move. A new non-negative position
 * updates the selected index and marks only the matching child tab as selected. It then syncs the
 * content and tab scroll, and fires the tab-changed script event.
 */
package com.obvatro.component

import com.obvatro.component.tab.DTabContentScroll

internal class DTabbarPageMovedListener(private val tabbar: DTabbar) : DTabContentScroll.OnPageMovedListener {
    override fun onPageMoved(position: Int) {
        if (position >= 0 && tabbar.attrs().selectedItemIndex != position) {
            if (tabbar.attrs().selectedItemIndex != position) {
                tabbar.attrs().selectedItemIndex = position
                var index = 0
                // The child components are expected to be DTab instances, with their order
                // matching the page positions.
                for (dTab in tabbar.childComponents) {
                    (dTab as DTab).selectedState = index == position
                    ++index
                }
                tabbar.content.selectedPageIndex = position
                tabbar.tabScroll.onContentItemMoved(position)
                tabbar.sendScriptEventOnTabChanged(position)
            }
        }
    }
}
