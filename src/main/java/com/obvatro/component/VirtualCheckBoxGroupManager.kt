/*
 * Keeps an in-memory registry of check-box items, grouped first by integer page id and then by
 * group name, so callers can look up an item's index and read checked states back as index lists.
 * The singleton manager routes each call to a page, and the page routes it to a named group. Pages
 * and groups are created only by addItem and are dropped as soon as they become empty. Every
 * lookup returns null instead of creating anything.
 */
package com.obvatro.component

import java.util.ArrayList

object VirtualCheckBoxGroupManager {
    /**
     * Held by the singleton, so it is shared by all callers. A page leaves only through
     * removeItem.
     */
    private val mapPage = mutableMapOf<Int, VirtualCheckBoxGroupPage>()

    private fun getAndCreatePage(pageId: Int): VirtualCheckBoxGroupPage {
        var page = mapPage[pageId]
        if (page == null) {
            page = VirtualCheckBoxGroupPage()
            mapPage[pageId] = page
        }

        return page
    }

    private fun getPage(pageId: Int): VirtualCheckBoxGroupPage? {
        return mapPage[pageId]
    }

    /**
     * Creates the page first, even when the page then ignores the item because the group name is
     * empty, so such a call can leave a page with no groups.
     */
    fun addItem(pageId: Int, _groupName: String, _item: CheckGroupItem) {
        getAndCreatePage(pageId).addItem(_groupName, _item)
    }

    fun getGroup(pageId: Int, _groupName: String): VirtualCheckBoxGroup? {
        val page = getPage(pageId) ?: return null

        return page.getGroup(_groupName)
    }

    fun getItemIndex(pageId: Int, _groupName: String, _item: CheckGroupItem): Int? {
        val page = getPage(pageId) ?: return null

        return page.getItemIndex(_groupName, _item)
    }

    fun getItemList(pageId: Int, _groupName: String): List<CheckGroupItem>? {
        val page = getPage(pageId) ?: return null

        return page.getItemList(_groupName)
    }

    fun getSelectedItemList(pageId: Int, _groupName: String): List<Int>? {
        val page = getPage(pageId) ?: return null

        return page.getSelectedItemList(_groupName)
    }

    /**
     * The page is dropped once its last group is gone, so later lookups for that page id return
     * null until an item is added again.
     */
    fun removeItem(pageId: Int, _groupName: String, _item: CheckGroupItem) {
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
     * Items are kept in insertion order, and an item's index is its position in this list. That
     * index shifts down by one for later items whenever an earlier item is removed.
     */
    class VirtualCheckBoxGroup {
        val list: ArrayList<CheckGroupItem>
        var selectedMaxCount: Int? = null

        constructor() {
            list = ArrayList()
        }

        /**
         * Duplicates, judged by equals through contains, are skipped. A non-null selectedMaxCount
         * on an added item overwrites the group's value, so the last such item wins, and removing
         * items never clears it.
         */
        fun addItem(_item: CheckGroupItem) {
            if (!list.contains(_item)) {
                list.add(_item)
                if (_item.selectedMaxCount != null)
                    this.selectedMaxCount = _item.selectedMaxCount
            }
        }

        fun getItemCount(): Int {
            return list.size
        }

        fun getItemIndex(_item: CheckGroupItem): Int? {
            val index = list.indexOf(_item)

            return if (index < 0) {
                null
            } else {
                index
            }
        }

        fun getSelectedItemCount(): Int {
            var count = 0

            for (item in list) {
                if (item.isChecked()) {
                    count++
                }
            }

            return count
        }

        /**
         * Returns the positions of checked items; for example, items A, B, C with B and C checked
         * give [1, 2], and an empty list when none is checked.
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

        fun removeItem(_item: CheckGroupItem): Boolean {
            return list.remove(_item)
        }
    }

    /**
     * Maps group name to group for one page; mapGroup is exposed to Java as a plain field.
     */
    class VirtualCheckBoxGroupPage {
        @JvmField
        val mapGroup: MutableMap<String, VirtualCheckBoxGroup>

        constructor() {
            mapGroup = mutableMapOf<String, VirtualCheckBoxGroup>()
        }

        private fun getAndCreateGroup(_groupName: String): VirtualCheckBoxGroup {
            var group = mapGroup[_groupName]
            if (group == null) {
                group = VirtualCheckBoxGroup()
                mapGroup[_groupName] = group
            }

            return group
        }

        /**
         * An empty group name is ignored here and by getItemIndex and removeItem, so no group is
         * ever stored under an empty name.
         */
        fun addItem(_groupName: String, _item: CheckGroupItem) {
            if (_groupName.isEmpty()) {
                return
            }

            getAndCreateGroup(_groupName).addItem(_item)
        }

        fun getGroup(_groupName: String): VirtualCheckBoxGroup? {
            return mapGroup[_groupName]
        }

        fun getGroupCount(): Int {
            return mapGroup.size
        }

        fun getItemIndex(_groupName: String, _item: CheckGroupItem): Int? {
            if (_groupName.isEmpty()) {
                return null
            }

            val group = getGroup(_groupName) ?: return null

            val index = group.getItemIndex(_item)

            return if (index == -1) {
                null
            } else {
                index
            }
        }

        fun getItemList(_groupName: String): List<CheckGroupItem>? {
            val group = getGroup(_groupName) ?: return null

            // Returns a copy, so callers changing the returned list don't alter the group.
            return ArrayList(group.list)
        }

        fun getSelectedItemList(_groupName: String): List<Int>? {
            val group = getGroup(_groupName) ?: return null

            return group.getSelectedItemList()
        }

        /**
         * Removing the last item deletes the group itself, which then lets the manager drop the
         * page.
         */
        fun removeItem(_groupName: String, _item: CheckGroupItem) {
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
