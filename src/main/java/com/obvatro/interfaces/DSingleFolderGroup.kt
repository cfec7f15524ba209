package com.obvatro.interfaces

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** Folders (views by id) of which one shows at a time. */
class DSingleFolderGroup(context: Context) : FrameLayout(context) {
    private val folders = LinkedHashMap<String, View>()

    fun addFolder(_id: String, _folder: View) {
        folders[_id] = _folder
        _folder.visibility = if (folders.size == 1) View.VISIBLE else View.GONE
        addView(_folder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Shows the folder [_id] and hides the others; an unknown id hides them all. */
    fun moveToFolder(_id: String) {
        for ((id, folder) in folders) {
            folder.visibility = if (id == _id) View.VISIBLE else View.GONE
        }
    }

    fun findFolderComponent(_id: String): View? = folders[_id]
}
