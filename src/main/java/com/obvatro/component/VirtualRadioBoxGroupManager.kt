/*
 * Mirrors the check-box registry for radio items. A singleton maps page ids to pages, each page
 * maps non-empty group names to ordered item lists, and callers read item positions and checked
 * indexes back. Pages and groups appear on addItem and vanish when removeItem empties them.
 * Lookups for unknown pages or groups return null.
 */
package com.obvatro.component

import java.util.ArrayList

object VirtualRadioBoxGroupManager {
    /**
     * State shared by every caller of the singleton; nothing clears it except removeItem emptying
     * a page.
     */
    private val mapPage = mutableMapOf<Int, VirtualRadioBoxGroupPage>()

    private fun getAndCreatePage(pageId: Int): VirtualRadioBoxGroupPage {
        var page = mapPage[pageId]
        if (page == null) {
            page = VirtualRadioBoxGroupPage()
            mapPage[pageId] = page
        }

        return page
    }

    private fun getPage(pageId: Int): VirtualRadioBoxGroupPage? {
        return mapPage[pageId]
    }

    /**
     * Lazily creates the page, even if the page then rejects an empty group name.
     */
    fun addItem(pageId: Int, _groupName: String, _item: RadioGroupItem) {
        getAndCreatePage(pageId).addItem(_groupName, _item)
    }

    fun getGroup(pageId: Int, _groupName: String): VirtualRadioBoxGroup? {
        val page = getPage(pageId) ?: return null

        return page.getGroup(_groupName)
    }

    fun getItemIndex(pageId: Int, _groupName: String, _item: RadioGroupItem): Int? {
        val page = getPage(pageId) ?: return null

        return page.getItemIndex(_groupName, _item)
    }

    fun getItemList(pageId: Int, _groupName: String): List<RadioGroupItem>? {
        val page = getPage(pageId) ?: return null

        return page.getItemList(_groupName)
    }

    fun getSelectedItemList(pageId: Int, _groupName: String): List<Int>? {
        val page = getPage(pageId) ?: return null

        return page.getSelectedItemList(_groupName)
    }

    /**
     * A missing page makes this a no-op; otherwise the page is discarded once it holds no groups.
     */
    fun removeItem(pageId: Int, _groupName: String, _item: RadioGroupItem) {
        val page = getPage(pageId)
        if (page == null) {
            return
        } else {
            page.removeItem(_groupName, _item)
            if (page.getGroupCount() == 0) {
                mapPage.remove(pageId)
            }
        }

    }

    /**
     * Unlike the check-box group, this tracks no maximum selection count.
     */
    class VirtualRadioBoxGroup {
        val list: ArrayList<RadioGroupItem>

        constructor() {
            list = ArrayList()
        }

        /**
         * Adding an item already present by equals leaves the list unchanged, so the item keeps
         * its first position.
         */
        fun addItem(_item: RadioGroupItem) {
            if (!list.contains(_item)) {
                list.add(_item)
            }
        }

        fun getItemCount(): Int {
            return list.size
        }

        fun getItemIndex(_item: RadioGroupItem): Int? {
            val index = list.indexOf(_item)

            return if (index < 0) {
                null
            } else {
                index
            }
        }

        /**
         * Nothing here limits the group to one checked item. Every checked position is returned in
         * list order, and an empty list comes back when none is checked.
         */
        fun getSelectedItemList(): List<Int> {
            val list = mutableListOf<Int>()

            for ((index, item) in this.list.withIndex()) {
                if (item.isChecked()) {
                    list.add(index)
                }
            }

            return list
        }

        fun removeItem(_item: RadioGroupItem): Boolean {
            return list.remove(_item)
        }
    }

    class VirtualRadioBoxGroupPage {
        @JvmField
        val mapGroup: MutableMap<String, VirtualRadioBoxGroup>

        constructor() {
            mapGroup = mutableMapOf<String, VirtualRadioBoxGroup>()
        }

        private fun getAndCreateGroup(_groupName: String): VirtualRadioBoxGroup {
            var group = mapGroup[_groupName]
            if (group == null) {
                group = VirtualRadioBoxGroup()
                mapGroup[_groupName] = group
            }

            return group
        }

        fun addItem(_groupName: String, _item: RadioGroupItem) {
            if (_groupName.isEmpty()) {
                return
            }

            getAndCreateGroup(_groupName).addItem(_item)
        }

        fun getGroup(_groupName: String): VirtualRadioBoxGroup? {
            return mapGroup[_groupName]
        }

        fun getGroupCount(): Int {
            return mapGroup.size
        }

        /**
         * Null covers an empty name, an unknown group and an item not in the group.
         */
        fun getItemIndex(_groupName: String, _item: RadioGroupItem): Int? {
            if (_groupName.isEmpty()) {
                return null
            }

            val group = getGroup(_groupName) ?: return null

            return group.getItemIndex(_item)
        }

        fun getItemList(_groupName: String): List<RadioGroupItem>? {
            val group = getGroup(_groupName) ?: return null

            // Copied so the caller's list stays independent of later adds and removes.
            return ArrayList(group.list)
        }

        fun getSelectedItemList(_groupName: String): List<Int>? {
            val group = getGroup(_groupName) ?: return null

            return group.getSelectedItemList()
        }

        /**
         * When the last item goes, the group entry is removed, so getGroup returns null for that
         * name.
         */
        fun removeItem(_groupName: String, _item: RadioGroupItem) {
            if (_groupName.isEmpty()) {
                return
            }

            val group = getGroup(_groupName) ?: return

            group.removeItem(_item)

            if (group.getItemCount() == 0) {
                mapGroup.remove(_groupName)
            }
        }
    }
}
